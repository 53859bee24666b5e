/*
 * Shared Volley success callback that parses each response as JSON and acts only when it holds an
 * "error" object. In that case it toasts the object's message. When the type is "LoginPlease" and
 * the stored state still says the user is logged in, it clears that flag. It then broadcasts the
 * login-please action, limited to receivers holding the JPUSH_MESSAGE permission, finishes the
 * current activity and opens LoginActivity. A body that is not JSON, or an error object missing
 * "message" or "type", only prints a stack trace.
 */
package net.tellafen.carRepairing.net.impl;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.Manifest;
import net.tellafen.carRepairing.activity.LoginActivity;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.utils.PreferenceStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class SucListener implements Response.Listener<String> {

	@Override
	public void onResponse(String str) {
		try {
			JSONObject jo = new JSONObject(str);
			 if(jo.has("error")){
				 JSONObject error = jo.getJSONObject("error");
				 Toast.makeText(MainApplication.getInstance(), error.getString("message"), Toast.LENGTH_SHORT).show();
				 // The flag is cleared before anything else, so if several requests fail with
				 // LoginPlease, only the first one runs the logout and redirect.
				 if("LoginPlease".equals(error.getString("type"))){
					 //是否提示有用户登录
					 if(new PreferenceStorage().isLogin()){
						 //清除本地的登录状态
						 new PreferenceStorage().setLogin(false);
						 
						 //通知其他所有界面
						 Intent broadcaseIntent = new Intent();
						 broadcaseIntent.setAction(Constants.ACTION_BROADCASET_LOGIN_PLEASE);
						 MainApplication.getInstance().curActivity.sendBroadcast(broadcaseIntent, Manifest.permission.JPUSH_MESSAGE);
						 
						 //当前界面跳转到登陆界面
						 MainApplication.getInstance().curActivity.finish();	
						 // The finished activity can still serve as the Intent's context, because
						 // finish() only schedules its destruction.
						 Intent intent = new Intent(MainApplication.getInstance().curActivity, LoginActivity.class);
						 MainApplication.getInstance().curActivity.startActivity(intent);
					 }
				 }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
