/*
 * Pages through the mechanic's new orders. onResume and pull-to-refresh load page 1 and replace
 * the list, while load-more requests the next page and appends it to the same JSONArray behind the
 * adapter. pageIndex, pageCount, isPull and isAdd are shared between the list callbacks and the
 * response handler, so they must be set before getOrderList runs, and the handler reads them when
 * the response arrives. Opening the screen also clears the stored notification count and cancels
 * notification 0.
 */
package net.tellafen.carRepairing.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.NewOrderAdapter;
import net.tellafen.carRepairing.customWidget.refreshView.XListView;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderActivity extends BaseActivity {

	private XListView orderList;
	private NewOrderAdapter orderListAdapter;
	private JSONArray jsonDataArray;
	/**
	 * 1-based page to request. pageCount is the total from the last response and stays 0 until the
	 * first one arrives.
	 */
	private int pageIndex = 1;
	private int pageCount;
	/**
	 * isPull is true for loads started by list gestures, which skip the progress dialog; isAdd
	 * chooses between appending the page and replacing the list.
	 */
	private boolean isPull;
	private boolean isAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_order);
		initView();
		preferenceStorage.clearNotifyNum();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(0);
	}

	private void initView() {
		setTitle("新订单提醒");
		orderList = (XListView) findViewById(R.id.xlv_new_order_list);
		orderList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				isPull = true;
				isAdd = false;
				// A refresh restarts from page 1 and replaces the data rather than appending.
				pageIndex = 1;
				getOrderList();
			}

			@Override
			public void onLoadMore() {
				// With pageCount 3, pages 1 to 3 load normally, and a load-more on page 3 only
				// shows the toast. Before any response pageCount is 0, so load-more stops here.
				if (pageIndex >= pageCount) {
					ToastUtil.show(NewOrderActivity.this, "没有数据了");
					orderList.stopLoadMore();
					return;
				}
				isPull = true;
				isAdd = true;
				pageIndex++;
				getOrderList();
			}
		});
		orderList.setPullLoadEnable(true);
		orderList.setPullRefreshEnable(true);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// position is offset by the list header
					String orderId = jsonDataArray.getJSONObject(position - 1)
							.getString("orderId");
					Intent intent = new Intent(NewOrderActivity.this,
							NewOrderDetailActivity.class);
					intent.putExtra("orderId", orderId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!preferenceStorage.isLogin()) {
			return;
		}
		// Each return to the screen reloads page 1 with the progress dialog, dropping any pages
		// added by load-more.
		isPull = false;
		isAdd = false;
		pageIndex = 1;
		getOrderList();
	}

	private void getOrderList() {

		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> data = new HashMap<String, String>();
		if (!isPull) {
			progressDialog.show();
		}
		// The page number goes into the path, so page 2 requests list_order + "/new/2"; the body
		// is empty.
		queue.add(new CustomStringRequest(CustomStringRequest.Method.POST,
				Constants.HOST + Constants.list_order + "/new/" + pageIndex,
				data, head, new SucListener() {
					public void onResponse(String arg0) {
						super.onResponse(arg0);
						progressDialog.cancel();
						// Both list indicators are stopped on every response, whichever gesture
						// started the load.
						orderList.stopLoadMore();
						orderList.stopRefresh();
						try {
							JSONObject obj = new JSONObject(arg0);
							if (obj.has("result")) {
								JSONObject result = obj.getJSONObject("result");
								pageCount = result.getInt("pageCount");
								// Appending changes the array the adapter already holds, so
								// notifyDataSetChanged is enough; a fresh load builds a new
								// adapter instead.
								if (isAdd) {
									JSONArray addData = result
											.getJSONArray("list");
									for (int i = 0; i < addData.length(); i++) {
										jsonDataArray.put(addData.get(i));
									}
									orderListAdapter.notifyDataSetChanged();
								} else {
									jsonDataArray = result
											.getJSONArray("list");
									orderListAdapter = new NewOrderAdapter(
											NewOrderActivity.this,
											jsonDataArray);
									orderList.setAdapter(orderListAdapter);
								}
								// Checked after either branch, so the empty view appears only when
								// no rows remain at all, as with an empty page 1.
								findViewById(R.id.no_data).setVisibility(
										jsonDataArray.length() == 0 ? View.VISIBLE
												: View.GONE);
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
						orderList.stopLoadMore();
						orderList.stopRefresh();
						// A failed load-more goes back a page, so the next one asks for it again.
						if (isAdd) {
							pageIndex--;
						}
					}
				}));
	}

}
