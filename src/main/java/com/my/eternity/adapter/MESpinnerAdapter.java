/*
 * Adapts a list of Info objects to a spinner, showing each item's title in one layout for the
 * closed spinner and in another for the drop-down list.
 */
package com.my.eternity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.my.eternity.R;
import com.my.eternity.pojo.Info;
import com.my.eternity.view.METextView;

import java.util.List;

public class MESpinnerAdapter extends ArrayAdapter<Info> {
    private final List<Info> rows;
    private Context ctx;

	public MESpinnerAdapter(Context context, int textViewResourceId, List<Info> rows) {
		super(context, textViewResourceId, rows);
		this.rows = rows;
        this.ctx = context;
	}

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled view is reused as it is; only its title text is replaced below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_item_text, parent, false);
        }

        Info row = rows.get(position);

        // A null entry leaves a recycled view showing whatever title it had before.
        if (row != null) {
            METextView tvSpinnerTitle = (METextView) v.findViewById(R.id.tvSpinnerTitle);

            tvSpinnerTitle.setText(row.getTitle());
        }

        return v;
    }

	/**
	 * Works like getView but inflates the drop-down row layout, so the open list can look
	 * different from the selected item.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.spinner_item, parent, false);
		}

		Info row = rows.get(position);

		if (row != null) {
			METextView tvSpinnerTitle = (METextView) v.findViewById(R.id.tvSpinnerTitle);

			tvSpinnerTitle.setText(row.getTitle());
		}

		return v;
	}
}
