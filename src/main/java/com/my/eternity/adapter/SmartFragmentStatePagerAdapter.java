package com.my.eternity.adapter;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	public SmartFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	// The pages are built again from the rows: a saved state would name fragments that a new adapter has removed
	@Override
	public Parcelable saveState() {
		return null;
	}
}
