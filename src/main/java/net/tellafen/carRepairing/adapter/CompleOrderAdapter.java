/*
 * Lists completed orders. It reuses NewOrderAdapter's row binding with its own row layout, then
 * fills two extra text views from "finishTime" and "finishDetails".
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.tellafen.carRepairing.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已完成订单：另有完成时间和检修详情
 */
public class CompleOrderAdapter extends NewOrderAdapter {
	public CompleOrderAdapter(Context context, JSONArray data) {
		super(context, data, R.layout.list_complete_order);
	}

	@Override
	protected void bind(View view, JSONObject item) throws JSONException {
		// The parent fills the shared fields first, so list_complete_order must contain every view
		// the parent looks up as well as the two below.
		super.bind(view, item);
		((TextView) view.findViewById(R.id.tv_complete_time)).setText(item.getString("finishTime"));
		((TextView) view.findViewById(R.id.tv_content)).setText(item.getString("finishDetails"));
	}
}
