/*
 * Resets a forgotten password in two steps: first an SMS code is requested for a phone number,
 * then the number, the code and the new password are posted together. Both requests go through the
 * shared Volley queue. The progress dialog is shown before each request and cancelled in both its
 * success and error listeners. After a code is sent, the code button is locked and shows a
 * 60-second countdown driven by layoutVerificationCode.
 */
package net.tellafen.carRepairing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity{

	/**
	 * Seconds left before another code may be requested; zero or less means the button is usable
	 * again.
	 */
	private int verificationCodeCount;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		initView();
	}

	private void initView(){
		setTitle("忘记密码");
	}
	
	private void confirm(){
		String phoneNum = ((EditText)findViewById(R.id.et_phone_num)).getText().toString();
		String verificationCode = ((EditText)findViewById(R.id.et_verification_code)).getText().toString();
		String password = ((EditText)findViewById(R.id.et_password)).getText().toString();
		String passwordConfirm = ((EditText)findViewById(R.id.et_password_confirm)).getText().toString();
		
		// All four fields must be non-empty, and only then are the two passwords compared.
		if(!StringUtil.isNull(phoneNum) && !StringUtil.isNull(verificationCode) && !StringUtil.isNull(password) && !StringUtil.isNull(passwordConfirm)){
			if(!password.equals(passwordConfirm))
				ToastUtil.show(this, "两次密码输入不一致，请重新输入");
			else{
				// No extra headers are sent with this request.
				Map<String, String> headers = new HashMap<String, String>();
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("mobile", phoneNum);
				parms.put("password", password);
				parms.put("verifyCode", verificationCode);
				progressDialog.show();
				queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.password_forget, parms, headers, new SucListener() {
					public void onResponse(String response) {
						super.onResponse(response);
						progressDialog.cancel();
						try {
							JSONObject res = new JSONObject(response);
							// Only a body with a "result" key counts as success and closes the
							// screen. Any other body is just logged, with no message to the user.
							if(res.has("result")){
								ToastUtil.show(ForgetPasswordActivity.this, "密码修改成功");
								finish();
							}
							Loger.i("tag", response.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrListener() {
					
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						progressDialog.cancel();
					}
				}));	
			}
		}else{
			ToastUtil.show(this, "请将信息填写完整");
		}
	}
	
	private void getVerificationCode(){
		EditText phoneNumET = (EditText)findViewById(R.id.et_phone_num);
		String phoneNum = phoneNumET.getText().toString();
		// Only an exactly empty string is rejected here; the number's format is not checked.
		if("".equals(phoneNum)){
			ToastUtil.show(this, "请输入手机号");
		}else{
			Map<String, String> headers = new HashMap<String, String>();
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("mobile", phoneNum);
			progressDialog.show();
			queue.add(new CustomStringRequest(Method.POST, Constants.HOST + Constants.sms, parms, headers, new SucListener() {
				public void onResponse(String response) {
					super.onResponse(response);
					progressDialog.cancel();
					try {
						JSONObject res = new JSONObject(response);
						if(res.has("result")){
							ToastUtil.show(ForgetPasswordActivity.this, "获取成功，请注意查收");
							// Starts a countdown of 60 ticks, one per second.
							verificationCodeCount=60;
							layoutVerificationCode();
						}
						Loger.i("tag", response.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new ErrListener() {
				
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					progressDialog.cancel();
				}
			}));
		}
	}
	
	/**
	 * Each call shows the current count, locks the button, schedules itself one second later and
	 * then decrements. Trace: 60 is shown, then 59, and so on down to 1. The count then reaches 0,
	 * and the next call unlocks the button and restores its label.
	 */
	private void layoutVerificationCode(){
		Button verficationCodeBtton = (Button)findViewById(R.id.btn_verification_code);
		if(verificationCodeCount>0){
			verficationCodeBtton.setText(String.valueOf(verificationCodeCount));
			verficationCodeBtton.setClickable(false);
			verficationCodeBtton.postDelayed(new Runnable() {
				public void run() {
					layoutVerificationCode();
				}
			}, 1000);
			// Decrementing after posting is fine, because the runnable reads the field when it
			// runs and so sees the new value.
			--verificationCodeCount;
		}else{
			verficationCodeBtton.setClickable(true);
			verficationCodeBtton.setText("获取验证码");
		}
	}
	
	/**
	 * Only the code and confirm buttons are handled; other ids are ignored.
	 */
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.btn_verification_code:
				getVerificationCode();
				break;
			case R.id.btn_confirm:
				confirm();
				break;
		}
	}
	
}
