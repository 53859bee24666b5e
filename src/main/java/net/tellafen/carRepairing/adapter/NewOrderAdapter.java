/*
 * Binds a JSON array of orders to list rows: order number, booked time, a car summary built by
 * StringUtil.formateCarInfo and the fault description. Subclasses pick another row layout through
 * the protected constructor and add fields by overriding bind. getView recycles rows and always
 * calls bind on them.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表：单号、预约时间、车辆和故障描述
 */
public class NewOrderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private JSONArray data;
	private int layoutId;

	public NewOrderAdapter(Context context, JSONArray data) {
		this(context, data, R.layout.list_new_order);
	}

	/**
	 * The layout passed here must contain every view that bind looks up.
	 */
	protected NewOrderAdapter(Context context, JSONArray data, int layoutId) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// opt returns null for an index outside the array instead of throwing.
		return data.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so bind has to overwrite every field it shows.
		if (convertView == null)
			convertView = inflater.inflate(layoutId, null);
		try {
			// If a key is missing, bind stops at that field; fields set before it hold new values,
			// and the rest keep whatever the recycled row showed.
			bind(convertView, data.getJSONObject(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Each getString throws JSONException when its key is absent.
	 */
	protected void bind(View view, JSONObject item) throws JSONException {
		((TextView) view.findViewById(R.id.tv_order_id)).setText(item.getString("sn"));
		((TextView) view.findViewById(R.id.tv_time)).setText(item.getString("orderTime"));
		((TextView) view.findViewById(R.id.tv_car_info)).setText(StringUtil.formateCarInfo(item.getString("number"),
				item.getString("brand"), item.getString("model"), item.getString("color")));
		((TextView) view.findViewById(R.id.tv_error_desc)).setText(item.getString("problem"));
	}
}
