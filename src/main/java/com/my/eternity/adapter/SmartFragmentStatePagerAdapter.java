package com.my.eternity.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	public SmartFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
