/*
 * Sign-in screen that skips itself when a login is already stored. onCreate checks the stored
 * login flag and, if it is set, opens MainActivity before any layout is inflated. Otherwise
 * onClick routes taps: the login button posts the mobile and password as form fields through the
 * inherited Volley queue, and the two text links open the register and forgot-password screens. A
 * reply that carries "result" stores the token, sets the login flag and moves on to the main
 * screen. The progress dialog is shown before the request and cancelled in both listeners.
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

import net.tellafen.carRepairing.MainApplication;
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

/**
 * 登录界面，已登录时直接进入主界面
 */
public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips setContentView, so the login layout is never built for a signed-in
		// user.
		if (preferenceStorage.isLogin()) {
			toMain();
			return;
		}
		setContentView(R.layout.activity_login);
	}

	private void toMain() {
		startActivity(new Intent(this, MainActivity.class));
		// finish drops this screen from the back stack, so Back from the main screen does not land
		// here again.
		finish();
	}

	private void login() {
		// The mobile number is trimmed but the password is not, so leading or trailing spaces
		// count as part of the password.
		String mobile = ((EditText) findViewById(R.id.et_username)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.et_password)).getText().toString();
		if (StringUtil.isNull(mobile) || StringUtil.isNull(password)) {
			ToastUtil.show(this, "请输入手机号和密码");
			return;
		}
		// The header map is left empty; CustomStringRequest hands it to Volley as the request
		// headers.
		Map<String, String> head = new HashMap<String, String>();
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", mobile);
		params.put("password", password);
		progressDialog.show();
		queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.login, params, head, new SucListener() {
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				progressDialog.cancel();
				try {
					JSONObject data = new JSONObject(response);
					// Only a reply with a "result" object signs the user in; any other reply
					// leaves this screen open, and this method does not report it itself.
					if (data.has("result")) {
						// The token is saved before the login flag, so a stored login always has a
						// token next to it.
						preferenceStorage.setToken(data.getJSONObject("result").getString("token"));
						preferenceStorage.setLogin(true);
						MainApplication.getInstance().clear();
						toMain();
					}
					Loger.i("tag", response);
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.tv_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.tv_forget_password:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			break;
		}
	}
}
