/*
 * Shows one new order, identified by the orderId extra, and lets the mechanic call the customer or
 * accept the order. The detail request posts the id and fills the views from the result's order,
 * car and user objects, keeping the customer's mobile for the call row. Accepting posts to the
 * accept endpoint with the id in the path; on success it opens the pre-order detail for the same
 * id and closes this screen.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.IntentUtils;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderDetailActivity extends BaseActivity {

	private String orderId;
	/**
	 * Set as a side effect of layout(), so it stays null until the detail response has been
	 * displayed.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_order_detail);
		initView();
	}

	private void initView() {
		setTitle("新订单提醒");
		orderId = getIntent().getStringExtra("orderId");
		getOrderDetail();
	}

	private void getOrderDetail() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		// Unlike the accept call, the detail endpoint takes the order id in the form body.
		data.put("orderId", orderId);
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.order_detail, data, head,
				new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							if (obj.has("result")) {
								JSONObject result = obj.getJSONObject("result");
								layout(result);
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));

	}

	private void layout(JSONObject result) {
		try {
			// All three objects are fetched before any view is set, so a missing "car" or "user"
			// leaves every field blank; a missing key further down stops at that field.
			JSONObject order = result.getJSONObject("order");
			JSONObject car = result.getJSONObject("car");
			JSONObject user = result.getJSONObject("user");
			((TextView) findViewById(R.id.tv_order_id)).setText(order
					.getString("sn"));
			((TextView) findViewById(R.id.tv_order_time)).setText("下单时间"
					+ order.getString("createTime"));
			((TextView) findViewById(R.id.tv_user)).setText(user
					.getString("nickname"));
			((TextView) findViewById(R.id.tv_mobile)).setText(mobile = order
					.getString("mobile"));
			((TextView) findViewById(R.id.tv_time)).setText(order
					.getString("orderTime"));
			((TextView) findViewById(R.id.tv_car_info)).setText(StringUtil
					.formateCarInfo(car.getString("number"),
							car.getString("brand"), car.getString("model"),
							car.getString("color")));
			((TextView) findViewById(R.id.tv_error_desc)).setText(order
					.getString("problem"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The parameter shadows the field and is final so the success listener can pass the same id
	 * on.
	 */
	private void acceptOrder(final String orderId) {
		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		progressDialog.show();
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.order_accept + "/" + orderId, data,
				head, new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						progressDialog.cancel();
						try {
							JSONObject obj = new JSONObject(arg0);
							// Without "result" the screen stays open with the dialog already
							// closed.
							if (obj.has("result")) {
								Intent intent = new Intent(
										NewOrderDetailActivity.this,
										PreOrderDetailActivity.class);
								intent.putExtra("orderId", orderId);
								startActivity(intent);
								// finish() removes this screen from the back stack, so going back
								// from the pre-order detail does not return to the order just
								// accepted.
								finish();
							}
							Loger.i("tag", arg0.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					public void onErrorResponse(VolleyError arg0) {
						super.onErrorResponse(arg0);
						progressDialog.cancel();
					}
				}));

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_contact:
			// mobile is still null if the row is tapped before the detail has loaded.
			IntentUtils.phone(this, mobile);
			break;
		case R.id.btn_confirm:
			acceptOrder(orderId);
			break;

		}
	}
}
