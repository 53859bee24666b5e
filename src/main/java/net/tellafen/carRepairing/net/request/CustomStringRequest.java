/*
 * Volley StringRequest whose form fields and headers come from maps given at construction. Volley
 * encodes the getParams map into the body for methods that carry one.
 */
package net.tellafen.carRepairing.net.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * 以表单字段和请求头发送的字符串请求
 */
public class CustomStringRequest extends StringRequest {
	private Map<String, String> params;
	private Map<String, String> headers;

	public CustomStringRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.params = params;
		this.headers = headers;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	public Map<String, String> getHeaders() {
		// The caller's map is returned as is; LoginActivity passes an empty map when no headers
		// are needed.
		return headers;
	}
}
