/*
 * Shows one completed order, named by the orderId extra, by posting it to the order detail
 * endpoint with the x-token header. A reply with a result object goes to layout, which fills the
 * text views from its order, car and user objects and loads the car image. It also keeps the
 * mobile number and the orderPhotos array for onClick. onClick then opens ImageFlipActivity with
 * the photos as a JSON string, or calls the stored mobile number.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request.Method;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteOrderDetailActivity extends BaseActivity {

	/**
	 * 订单Id
	 */
	private String orderId;
	private String mobile;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_order_detail);
		initView();
	}

	private void initView(){
		setTitle("订单详情");
		// The id comes from the orderId extra, which CompleteOrderActivity sets from the tapped
		// row.
		orderId = getIntent().getStringExtra("orderId");
		getOrderDetail();
	}
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.ll_imamge:
			// orderPhotos stays null until a detail reply has been laid out, so a tap before then
			// does nothing.
			if (orderPhotos != null) {
				Intent i = new Intent(this, ImageFlipActivity.class);
				i.putExtra("orderPhotos", orderPhotos.toString());
				startActivity(i);
			}
			break;
		// mobile is set only in layout, so before the reply arrives a null number is passed to
		// IntentUtils.phone.
		case R.id.rl_contact:
			// 打电话联系用户
			IntentUtils.phone(this, mobile);
			break;
			
		default:
			break;
		}
	}
	
	private JSONArray orderPhotos;
	private void getOrderDetail(){
		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> params = new HashMap<String, String>();
		params.put("orderId", orderId);
		// Unlike the other screens, this request does not show the progress dialog first.
		queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.order_detail, params, head, new SucListener(){
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				try {
					JSONObject data = new JSONObject(response);
					if (data.has("result")) {
						layout(data.getJSONObject("result"));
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
			}}));
	}	
	
	/**
	 * 订单详情布局
	 * @param result
	 */
	private void layout(JSONObject result){
		// Each getString and getJSONObject throws on a missing key, so one absent field stops the
		// fill there. Views already set keep their text, and orderPhotos, read last, stays unset.
		try {
			JSONObject order = result.getJSONObject("order");
			JSONObject car = result.getJSONObject("car");
			JSONObject user = result.getJSONObject("user");
			((TextView)findViewById(R.id.tv_order_id)).setText(order.getString("sn"));
			((TextView)findViewById(R.id.tv_order_time)).setText("下单时间"+order.getString("createTime"));
			((TextView)findViewById(R.id.tv_repairing_desc)).setText(order.getString("finishDetails"));
			((TextView)findViewById(R.id.tv_user)).setText(user.getString("nickname"));
			((TextView)findViewById(R.id.tv_mobile)).setText(mobile = order.getString("mobile"));
			((TextView)findViewById(R.id.tv_time)).setText(order.getString("orderTime"));
			((TextView)findViewById(R.id.tv_car_info)).setText(StringUtil.formateCarInfo(car.getString("number"), car.getString("brand"), car.getString("model"), car.getString("color")));
			((TextView)findViewById(R.id.tv_error_desc)).setText(order.getString("problem"));
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The car's image path is appended to Constants.IMAGE_HOST to form the URL that
			// ImageLoader loads into the view.
			imageLoader.displayImage(Constants.IMAGE_HOST + car.getString("image"), (ImageView) findViewById(R.id.iv_image));
			orderPhotos = result.getJSONArray("orderPhotos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
