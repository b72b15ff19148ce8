package com.my.eternity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
