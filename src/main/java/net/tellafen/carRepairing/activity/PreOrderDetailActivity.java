/*
 * Loads one order by the orderId passed in the launching intent and fills the detail screen with
 * the order, car and customer data from the response. The phone number shown is kept in a field so
 * the contact row can dial it. The complete button opens the repairing screen for the same order
 * and closes this one.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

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

public class PreOrderDetailActivity extends BaseActivity {

    /**
     * orderId comes from the intent. mobile stays null until layout has run, so the contact row
     * only has a number after a successful load.
     */
    private String orderId, mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        initView();
    }

    private void initView() {
        setTitle("订单详情");
        orderId = getIntent().getStringExtra("orderId");
        getOrderDetail();
    }

    private void getOrderDetail() {
        Map<String, String> head = new HashMap<>();
        head.put("x-token", preferenceStorage.getToken());
        Map<String, String> params = new HashMap<>();
        // Unlike the list request, the order id is sent as a POST body parameter, with the token
        // in the header.
        params.put("orderId", orderId);
        queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.order_detail, params, head, new SucListener() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    JSONObject data = new JSONObject(response);
                    // A response without a result object leaves the screen unfilled.
                    if (data.has("result")) {
                        layout(data.getJSONObject("result"));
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
            }
        }));
    }

    private void layout(JSONObject result) {
        try {
            // All three objects must be present. A missing key throws before any text is set, and
            // a later missing field stops filling at that point, leaving the rest at their layout
            // defaults.
            JSONObject order = result.getJSONObject("order");
            JSONObject car = result.getJSONObject("car");
            JSONObject user = result.getJSONObject("user");

            ((TextView) findViewById(R.id.tv_order_id)).setText(order.getString("sn"));
            ((TextView) findViewById(R.id.tv_order_time)).setText("下单时间" + order.getString("createTime"));
            ((TextView) findViewById(R.id.tv_user)).setText(user.getString("nickname"));
            ((TextView) findViewById(R.id.tv_mobile)).setText(mobile = order.getString("mobile"));
            ((TextView) findViewById(R.id.tv_time)).setText(order.getString("orderTime"));
            ((TextView) findViewById(R.id.tv_car_info)).setText(StringUtil.formateCarInfo(car.getString("number"), car.getString("brand"),
                    car.getString("model"), car.getString("color")));
            ((TextView) findViewById(R.id.tv_error_desc)).setText(order.getString("problem"));
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The car's image path is appended to the image host, and the shared ImageLoader
            // instance loads it into the view asynchronously.
            imageLoader.displayImage(Constants.IMAGE_HOST + car.getString("image"), (ImageView) findViewById(R.id.iv_image));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches by view id: the contact row dials the stored mobile and the complete button moves
     * on to repairing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_contact:
                IntentUtils.phone(this, mobile);
                break;
            case R.id.btn_complete:
                Intent intent = new Intent(PreOrderDetailActivity.this, RepairingDetailActivity.class);
                intent.putExtra("orderId", orderId);
                startActivity(intent);
                // Finishing here removes this screen, so going back from the repairing screen does
                // not return to it.
                finish();
                break;
        }
    }
}
