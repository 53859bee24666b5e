/*
 * Shows completed repair orders page by page in a pull-to-refresh XListView. getOrderList posts to
 * the finish list endpoint with the page number in the path. isPull keeps the blocking progress
 * dialog off for gesture-driven loads. isAdd decides whether the returned list replaces
 * jsonDataArray and the adapter or is appended to them. Tapping a row opens
 * CompleteOrderDetailActivity with that order's orderId.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.CompleOrderAdapter;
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

public class CompleteOrderActivity extends BaseActivity {

	private XListView orderList;
	private JSONArray jsonDataArray;
	private CompleOrderAdapter orderListAdapter;
	/**
	 * A 1-based page number sent in the request path; pageCount holds the total pages the server
	 * last reported and bounds load-more.
	 */
	private int pageIndex = 1;
	private boolean isPull;
	private boolean isAdd;
	private int pageCount;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_order);
		initView();
	}

	private void initView(){
		setTitle("已完成维修订单列表");
		orderList = (XListView) findViewById(R.id.xlv_order_list);
		orderList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                isPull = true;
                isAdd = false;
                // A refresh goes back to page 1 and replaces the list rather than appending.
                pageIndex = 1;
                getOrderList();
            }
            @Override
            public void onLoadMore() {
                // Once the last known page is loaded, load-more only shows a notice. With
                // pageCount 3 and pageIndex 3 no request is sent, and before any reply pageCount
                // is 0, so load-more sends nothing then either.
                if (pageIndex >= pageCount) {
                	ToastUtil.show(CompleteOrderActivity.this, "没有数据了");
					orderList.stopLoadMore();
				}else{
					isPull = true;
					isAdd = true;
					pageIndex++;
					getOrderList();
				}
            }
        });
        orderList.setPullLoadEnable(true);
        orderList.setPullRefreshEnable(true);
        
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The position is reduced by one before indexing jsonDataArray, so position 1
					// reads the first order.
					String orderId = jsonDataArray.getJSONObject(position - 1).getString("orderId");
					Intent intent = new Intent(CompleteOrderActivity.this, CompleteOrderDetailActivity.class);
					intent.putExtra("orderId", orderId);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		getOrderList();
	}
	
	private void getOrderList(){
		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> params = new HashMap<String, String>();	
		// Only the first load from initView shows the blocking dialog, because isPull is never set
		// back to false after a refresh or load-more.
		if (!isPull) {
			progressDialog.show();
		}
		queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.list_order + "/finish/" + pageIndex, params, head, new SucListener(){
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				progressDialog.cancel();
				// Both indicators are stopped whichever gesture started the request.
				orderList.stopLoadMore();
				orderList.stopRefresh();
				try {
					JSONObject data = new JSONObject(response);
					if (data.has("result")) {
						JSONObject result = data.getJSONObject("result");
						pageCount = result.getInt("pageCount");
						// Appending copies each new item into the array that was passed to the
						// adapter, then notifies it; for example, a second page of 10 grows a
						// 10-item list to 20.
						if (isAdd) {
							JSONArray addData = result.getJSONArray("list");
							for (int i = 0; i < addData.length(); i++) {
								jsonDataArray.put(addData.get(i));
							}
							orderListAdapter.notifyDataSetChanged();
						}else{
							jsonDataArray = result.getJSONArray("list");
							orderListAdapter = new CompleOrderAdapter(CompleteOrderActivity.this, jsonDataArray);
							orderList.setAdapter(orderListAdapter);
						}
						// The empty-state view is shown only when the whole list, after replacing
						// or appending, has no items.
						findViewById(R.id.no_data).setVisibility(jsonDataArray.length() == 0 ? View.VISIBLE : View.GONE);
					}
					Loger.i("tag", response.toString());							
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}
		, new ErrListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				progressDialog.cancel();
				orderList.stopLoadMore();
				orderList.stopRefresh();
			}}));
	}
}
