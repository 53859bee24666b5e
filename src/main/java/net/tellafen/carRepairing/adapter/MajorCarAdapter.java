/*
 * Lists car names as rows the user can toggle, keeping each row's checked state in checkArray,
 * followed by one editable row for entering another car. Callers toggle rows through check and
 * read the choices from the public checkArray and customCar fields.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import net.tellafen.carRepairing.R;

import org.json.JSONArray;
import org.json.JSONException;

public class MajorCarAdapter extends BaseAdapter {
	private JSONArray carList;
	private LayoutInflater inflater;
	/**
	 * Parallel to carList: checkArray[i] is the checked state of row i. It is sized once in the
	 * constructor.
	 */
	public boolean[] checkArray;
	/**
	 * Points at the most recently built custom-entry field, so its typed text can be read.
	 */
	public TextView customCar;
	private Context context;

	public MajorCarAdapter(Context context, JSONArray carList) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.carList = carList;
		this.checkArray = new boolean[carList.length()];
	}

	/**
	 * position must be below carList.length(), or the array access throws. notifyDataSetChanged
	 * redraws the check icons.
	 */
	public void check(int position) {
		this.checkArray[position] = !this.checkArray[position];
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The extra count is for the custom-entry row at index carList.length().
		return carList.length() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = null;
		// convertView is ignored, so every call builds a new view.
		if (position < carList.length()) {
			item = inflater.inflate(R.layout.list_major_car_item, null);
			try {
				((TextView) item.findViewById(R.id.tv_car)).setText(carList
						.getString(position));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The icon reflects checkArray, so a toggle followed by a redraw updates it.
			item.findViewById(R.id.check).setBackgroundResource(
					checkArray[position] ? R.drawable.ic_checked
							: R.drawable.ic_uncheck);
		} else {
			// Example: with three cars, position 3 is the custom field. Building it again replaces
			// the view that customCar refers to.
			if (position == carList.length()) {
				item = new EditText(context);
				item.setBackgroundDrawable(null);
				((EditText) item).setHint("请填写其他");
				this.customCar = (TextView) item;
			} else {
				item = new TextView(context);
				item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				item.setBackgroundResource(R.drawable.selector_common);
				((TextView) item).setTextColor(context.getResources().getColor(
						R.color.white));
				((TextView) item).setText("确定");
				((TextView) item).setGravity(Gravity.CENTER);
			}
			// The extra row gets full width and the same padding on all four sides, taken from
			// activity_horizontal_margin.
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			int padding = (int) context.getResources().getDimension(
					R.dimen.activity_horizontal_margin);
			item.setPadding(padding, padding, padding, padding);
		}
		return item;
	}
}
