/*
 * Volley POST request whose body is a MultipartEntity. Callers add parts through
 * getMultiPartEntity and headers through addHeader before the request is queued. Volley then reads
 * the content type and body from the entity, decodes the reply with the charset from its headers,
 * and passes the string to the listener.
 */
package net.tellafen.carRepairing.net.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以Volley发送的multipart请求
 */
public class MultipartRequest extends Request<String> {
	private final Response.Listener<String> listener;
	/**
	 * One entity per request; parts must be in place before Volley calls getBody.
	 */
	private final MultipartEntity entity = new MultipartEntity();
	private final Map<String, String> headers = new HashMap<String, String>();

	public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public MultipartEntity getMultiPartEntity() {
		return entity;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return entity.getContentType();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			return entity.toByteArray();
		} catch (IOException e) {
			// getBody may only throw AuthFailureError, so I/O failures such as an unreadable file
			// are wrapped in it.
			throw new AuthFailureError(e.getMessage());
		}
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Uses the charset named in the response Content-Type, or Volley's default when none
			// is named.
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default.
			parsed = new String(response.data);
		}
		// Cache headers are parsed so Volley can apply its caching rules to the reply.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
