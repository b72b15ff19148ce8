/*
 * The list adapter of Home's menu: one row per Info, showing its title.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.eternity.R;
import com.my.eternity.pojo.Info;
import com.my.eternity.view.METextView;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	/**
	 * The caller's list, kept as is, so positions match those the caller reads back, as Home does
	 * on a click.
	 */
	private final List<Info> rows;
	private Context ctx;

	public MenuAdapter(Context context, List<Info> aRows) {
		this.rows = aRows;
		this.ctx = context;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row; inflating with attachToRoot false leaves adding it to the
		// ListView.
		if (v == null) {
			v = LayoutInflater.from(ctx).inflate(R.layout.menu_row, parent, false);
		}
		METextView tvMenuTitle = (METextView) v.findViewById(R.id.tvMenuTitle);
		// Only the title is shown; the value stays for the click handler.
		tvMenuTitle.setText(rows.get(position).getTitle());
		return v;
	}
}
