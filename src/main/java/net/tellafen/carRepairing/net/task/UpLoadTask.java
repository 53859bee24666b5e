/*
 * Builds a browser-compatible multipart body from a file map and a string map when it is
 * constructed. It posts that body with Apache DefaultHttpClient when run, and reports the result
 * to a Handler. Both outcomes put a Bundle in msg.obj, not in setData, with the keys DATA and
 * "url". For SUC, DATA is the response text; for FAILURE, it is an error text. UploadUtil submits
 * it to its single-thread executor.
 */
package net.tellafen.carRepairing.net.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.utils.Loger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UpLoadTask implements Runnable {

	/**
	 * Used as msg.what, so the handler can tell success from failure.
	 */
	public static final int SUC = 0;
	public static final int FAILURE = 1;
	/**
	 * Bundle key for the response body on success, or the error text on failure.
	 */
	public static final String DATA = "data";

	private MultipartEntity mpEntity;
	private String url;
	private Map<String, String> headers;
	private Handler handler;

	/**
	 * files and params must be non-null, because their entrySet is read without a check and a null
	 * would throw here on the caller's thread; headers may be null.
	 */
	public UpLoadTask(String url, Map<String, File> files, Map<String, String> params, Map<String, String> headers, Handler handler) {
		this.url = url;
		this.handler = handler;
		this.headers = headers;
		// The whole body is assembled now, so changes to the maps after construction are not sent.
		mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		pakageFileParams(mpEntity, files);
		pakageStringParams(mpEntity, params);
	}

	private void pakageFileParams(MultipartEntity mpEntity, Map<String, File> files) {
		Set<Map.Entry<String, File>> entryValues = files.entrySet();
		Iterator<Map.Entry<String, File>> it = entryValues.iterator();
		while (it.hasNext()) {
			Map.Entry<String, File> entry = it.next();
			// Each map key becomes the form field name of its file part.
			mpEntity.addPart(entry.getKey(), new FileBody(entry.getValue()));
		}
	}

	private void pakageStringParams(MultipartEntity mpEntity, Map<String, String> params) {
		Set<Map.Entry<String, String>> entrySet = params.entrySet();
		Iterator<Map.Entry<String, String>> it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// A value whose StringBody cannot be created is logged and left out, and the remaining
			// parameters are still added.
			try {
				mpEntity.addPart(entry.getKey(), new StringBody(entry.getValue()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void addHeaders(HttpPost httppost) {
		if (headers != null) {
			Set<Map.Entry<String, String>> headerSet = headers.entrySet();
			Iterator<Map.Entry<String, String>> it = headerSet.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				httppost.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void run() {
		try {
			HttpClient client = new DefaultHttpClient();
			// 50000 ms from Constants.NET_TIMEOUT, applied to connection setup.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Constants.NET_TIMEOUT);
			HttpPost httppost = new HttpPost(url);
			addHeaders(httppost);
			httppost.setEntity(mpEntity);
			HttpResponse response = client.execute(httppost);
			// Only status 200 counts as success; any other status, including other 2xx codes, goes
			// to FAILURE with a fixed network-error text.
			if (response.getStatusLine().getStatusCode() == 200) {
				// 获取服务器的响应内容
				HttpEntity entity = response.getEntity();
				String strResult = EntityUtils.toString(entity);
				Log.i("Tag", strResult);
				Message msg = handler.obtainMessage(SUC);
				Bundle bd = new Bundle();
				bd.putString(DATA, strResult);
				bd.putString("url", url);
				msg.obj = bd;
				handler.sendMessage(msg);
			} else {
				Message msg = handler.obtainMessage(FAILURE);
				Bundle bd = new Bundle();
				bd.putString(DATA, "网络错误");
				Loger.i("tag", response.getStatusLine().getStatusCode() + "_erro_code");
				bd.putString("url", url);
				msg.obj = bd;
				handler.sendMessage(msg);
			}
			// Releases the client's connections once the handler has been messaged on either
			// status branch.
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from building or executing the request ends up here; getMessage may be
			// null, so DATA can be absent in the Bundle.
			Message msg = handler.obtainMessage(FAILURE);
			Bundle bd = new Bundle();
			bd.putString(DATA, e.getMessage());
			bd.putString("url", url);
			msg.obj = bd;
			handler.sendMessage(msg);
		}
	}
}
