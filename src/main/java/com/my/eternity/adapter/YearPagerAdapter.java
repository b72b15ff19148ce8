/*
 * Pages through a list of Year entries, one fragment per page built by EventsFragment.newInstance
 * from that year and its profile. Page titles are the year number as text. Years are appended with
 * add and read back by position with getYear.
 */
package com.my.eternity.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.my.eternity.EventsFragment;
import com.my.eternity.pojo.Year;

import java.util.ArrayList;
import java.util.List;

public class YearPagerAdapter extends SmartFragmentStatePagerAdapter {

	private final List<Year> rows = new ArrayList<Year>();


	public YearPagerAdapter(FragmentManager fm){
		super(fm);
	}

	@Override
	public int getCount() {
		return rows!=null?rows.size():1;
	}

	public void add(Year aYear){
		rows.add(aYear);
	}

	public Year getYear(int position){
		return rows.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return EventsFragment.newInstance(rows.get(position),rows.get(position).getProfile());
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return String.valueOf(rows.get(position).getYear());
	}


}
