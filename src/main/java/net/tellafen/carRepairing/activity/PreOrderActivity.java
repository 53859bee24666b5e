/*
 * Shows a paged list of orders in the waiting state, fetched with POST requests to a page-numbered
 * URL. onResume (when logged in), pull-to-refresh and load-more each set the flags isPull and
 * isAdd and the page number, then call getOrderList. The success callback of getOrderList either
 * replaces the list and its adapter or appends the new page to the shared JSONArray. Tapping a row
 * opens the detail screen with that row's orderId.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.PreOrderAdapter;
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

public class PreOrderActivity extends BaseActivity {

    private XListView orderList;
    private PreOrderAdapter orderListAdapter;
    /**
     * Backs the adapter. A first-page load replaces it, and a later page is appended to it in
     * place, so the existing adapter sees the new rows after notifyDataSetChanged.
     */
    private JSONArray jsonDataArray;
    /**
     * pageIndex is the page to request, starting at 1; pageCount is read from each response and
     * caps load-more.
     */
    private int pageIndex = 1, pageCount;
    /**
     * When true, the load came from a list gesture, so no progress dialog is shown because the
     * list draws its own indicator.
     */
    private boolean isPull;
    /**
     * When true, the response is appended to the current rows instead of replacing them.
     */
    private boolean isAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_order);
        initView();
    }

    private void initView() {
        setTitle("待维修订单列表");

        orderList = (XListView) findViewById(R.id.xlv_order_list);
        orderList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                isPull = true;
                isAdd = false;
                pageIndex = 1;
                getOrderList();
            }

            @Override
            public void onLoadMore() {
                // With pageCount 3, a load-more while on page 3 only shows the toast and stops the
                // footer; on page 1 it moves to page 2 and fetches.
                if (pageIndex >= pageCount) {
                    ToastUtil.show(PreOrderActivity.this, "没有数据了");
                    orderList.stopLoadMore();
                } else {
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // the list's header view takes position 0
                    String orderId = jsonDataArray.getJSONObject(position - 1).getString("orderId");
                    Intent intent = new Intent(PreOrderActivity.this, PreOrderDetailActivity.class);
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
        // Reloads page 1 with the progress dialog each time the screen comes back, so changes made
        // on the detail screens appear; nothing loads when not logged in.
        if (preferenceStorage.isLogin()) {
            isPull = false;
            isAdd = false;
            pageIndex = 1;
            getOrderList();
        }
    }

    private void getOrderList() {
        Map<String, String> head = new HashMap<>();
        head.put("x-token", preferenceStorage.getToken());
        Map<String, String> params = new HashMap<>();
        if (!isPull) {
            progressDialog.show();
        }
        // The page number is part of the path, e.g. ".../waiting/2"; the body params are empty and
        // the token travels in the x-token header.
        queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.list_order + "/waiting/" + pageIndex, params, head, new SucListener() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                // Both list indicators are stopped whichever gesture started the request.
                progressDialog.cancel();
                orderList.stopLoadMore();
                orderList.stopRefresh();
                try {
                    JSONObject data = new JSONObject(response);
                    if (data.has("result")) {
                        JSONObject result = data.getJSONObject("result");
                        // pageCount is refreshed on every response, so the load-more check uses
                        // the latest total.
                        pageCount = result.getInt("pageCount");

                        if (isAdd) {
                            JSONArray addData = result.getJSONArray("list");
                            for (int i = 0; i < addData.length(); i++) {
                                jsonDataArray.put(addData.get(i));
                            }
                            orderListAdapter.notifyDataSetChanged();

                        } else {
                            // A first-page load builds a fresh adapter over the new array instead
                            // of updating the old one.
                            jsonDataArray = result.getJSONArray("list");
                            orderListAdapter = new PreOrderAdapter(PreOrderActivity.this, jsonDataArray);
                            orderList.setAdapter(orderListAdapter);
                        }

                        // The empty-state view is shown only when the combined list has no rows.
                        findViewById(R.id.no_data).setVisibility(jsonDataArray.length() == 0 ? View.VISIBLE : View.GONE);
                    }
                    Loger.i("tag", response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ErrListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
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
