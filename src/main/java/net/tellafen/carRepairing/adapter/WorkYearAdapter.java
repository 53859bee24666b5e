/*
 * Shows a list of year strings, one per row, using list_work_year_item. getItem returns the string
 * itself and getItemId returns the position. getView reuses recycled rows and resets the text of
 * each one.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.tellafen.carRepairing.R;

public class WorkYearAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> yearList;

	public WorkYearAdapter(Context context, ArrayList<String> yearList) {
		inflater = LayoutInflater.from(context);
		this.yearList = yearList;
	}

	@Override
	public int getCount() {
		return yearList.size();
	}

	@Override
	public Object getItem(int position) {
		return yearList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated without a parent, so layout params from the row's root are not
		// applied.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_work_year_item, null);
		((TextView) convertView.findViewById(R.id.tv_year)).setText(yearList.get(position));
		return convertView;
	}
}
