/*
 * Shows the same order rows as NewOrderAdapter, with only the row layout switched to
 * list_pre_order.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;

import net.tellafen.carRepairing.R;

import org.json.JSONArray;

public class PreOrderAdapter extends NewOrderAdapter {
	public PreOrderAdapter(Context context, JSONArray data) {
		super(context, data, R.layout.list_pre_order);
	}
}
