/*
 * Shared Volley error callback: it logs the error's cause and message, then shows a short
 * network-error toast on the application context, and it ignores any exception thrown while doing
 * so.
 */
package net.tellafen.carRepairing.net.impl;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.utils.Loger;

public class ErrListener implements Response.ErrorListener {

	@Override
	public void onErrorResponse(VolleyError arg0) {
		try{
			Loger.i("tag", arg0.getCause() + "_" + arg0.getMessage());
			Toast.makeText(MainApplication.getInstance(), "网络错误", Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			
		}
	}
}
