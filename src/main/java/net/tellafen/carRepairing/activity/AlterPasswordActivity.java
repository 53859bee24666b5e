/*
 * Lets a logged-in user change the password. When a view calls onClick, the three fields are read
 * and checked on the device. They are then posted with the stored token as the x-token header. A
 * reply holding a result key opens MainActivity and closes this screen.
 */
package net.tellafen.carRepairing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.Loger;
import net.tellafen.carRepairing.utils.StringUtil;
import net.tellafen.carRepairing.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterPasswordActivity extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter);
		initView();
	}

	private void initView() {
		setTitle("修改密码");
	}

	
	/**
	 * 确认修改
	 */
	private void confirm(){	
		String originalPassword = ((EditText)findViewById(R.id.et_original_password)).getText().toString();
		String newPassword = ((EditText)findViewById(R.id.et_new_password)).getText().toString();
		String confirmPassword = ((EditText)findViewById(R.id.et_confirm_password)).getText().toString();
		// All three fields must pass the StringUtil.isNull check before the new password is
		// compared with its confirmation, so an incomplete form gets the fill-in message, not the
		// mismatch one.
		if (!StringUtil.isNull(originalPassword) && !StringUtil.isNull(newPassword) && !StringUtil.isNull(confirmPassword)) {
			if (!confirmPassword.equals(newPassword)) {
				ToastUtil.show(this, "两次密码输入不一致，请重新输入");
			}else {
				Map<String, String> head = new HashMap<String, String>();
				head.put("x-token", preferenceStorage.getToken());
				Map<String, String> params = new HashMap<String, String>();
				params.put("oldPassword", originalPassword);
				params.put("newPassword", newPassword);
				// The progress dialog from BaseActivity is shown before queuing and cancelled in
				// both the success and error listeners, so it comes down on either outcome.
				progressDialog.show();
				queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.password_update, params, head, new SucListener(){
					@Override
					public void onResponse(String response) {
						super.onResponse(response);
						progressDialog.cancel();
						try {
							JSONObject data = new JSONObject(response);
							// Any reply with a result key counts as success; otherwise the screen
							// stays open and the reply is only logged.
							if (data.has("result")) {
								Intent intent = new Intent(AlterPasswordActivity.this,MainActivity.class);
								startActivity(intent);
								finish();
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
		}else {
			ToastUtil.show(this, "请填写完整");
		}
	}
	/**
	 * Every view wired to this handler runs confirm, whichever view it is, since v is not
	 * inspected.
	 */
	public void onClick(View v){
		confirm();
	}
}
