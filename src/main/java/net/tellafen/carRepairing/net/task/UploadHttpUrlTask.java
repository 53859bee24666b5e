/*
 * Runnable that uploads a multipart form over HttpURLConnection and reports the outcome to a
 * Handler. The constructor fills the entity: string params first, then files keyed by field name,
 * then files from filesRepeat. run posts the body with the configured timeouts. On HTTP 200 it
 * sends SUC with the response body decoded as UTF-8; on any other code or any exception it sends
 * FAILURE with a fixed JSON error. Either way, exactly one message with a "result" string reaches
 * the handler, on the handler's own thread.
 */
package net.tellafen.carRepairing.net.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.request.MultipartEntity;
import net.tellafen.carRepairing.utils.Loger;

/**
 * 以HttpURLConnection上传multipart表单，结果以"result"交给handler：成功为0，失败为1
 */
public class UploadHttpUrlTask implements Runnable {

	public static final int SUC = 0;
	public static final int FAILURE = 1;
	/**
	 * Same error-object shape as a server reply, so the handler can parse both the same way.
	 */
	private static final String FAILURE_RESULT = "{\"error\":{\"type\":\"NetError\",\"message\":\"网络错误\"}}";

	private String path;
	private Map<String, String> headers;
	private Handler handler;
	private MultipartEntity entity = new MultipartEntity();

	public UploadHttpUrlTask(String path, Map<String, File> files, Map<String, String> params,
			Map<String, String> headers, Handler handler) {
		// Delegates with no filesRepeat map.
		this(path, files, null, params, headers, handler);
	}

	/**
	 * filesRepeat以文件为键，可让多个文件使用同一个字段名
	 */
	public UploadHttpUrlTask(String path, Map<String, File> files, Map<File, String> filesRepeat,
			Map<String, String> params, Map<String, String> headers, Handler handler) {
		this.path = path;
		this.headers = headers;
		this.handler = handler;
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				entity.addStringPart(entry.getKey(), entry.getValue());
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				entity.addFilePart(entry.getKey(), entry.getValue());
			}
		}
		if (filesRepeat != null) {
			for (Map.Entry<File, String> entry : filesRepeat.entrySet()) {
				// In filesRepeat the value is the field name and the key is the file, so the two
				// are swapped when the part is added.
				entity.addFilePart(entry.getValue(), entry.getKey());
			}
		}
	}

	@Override
	public void run() {
		// These defaults stay in place unless a 200 reply is read in full.
		int what = FAILURE;
		String result = FAILURE_RESULT;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			connection.setConnectTimeout(Constants.CONNECT_TIMEOUT);
			connection.setReadTimeout(Constants.READ_TIMEOUT);
			// Output must be enabled before getOutputStream can send a request body.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The content type comes from the same entity, so its boundary matches the body
			// written below.
			connection.setRequestProperty("Content-Type", entity.getContentType());
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					// Caller headers are set after Content-Type, so a "Content-Type" entry here
					// replaces the multipart one.
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			OutputStream out = connection.getOutputStream();
			entity.writeTo(out);
			out.close();
			// Only 200 counts as success; for example, 201 falls through to the failure branch.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int len; (len = in.read(buffer)) != -1;) {
					body.write(buffer, 0, len);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the server declares.
				result = body.toString("UTF-8");
				what = SUC;
			} else {
				Loger.i("tag", connection.getResponseCode() + "_erro_code");
			}
			// When an exception is thrown, this disconnect is skipped.
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// handler must not be null; the message goes out after both success and failure.
		Message msg = handler.obtainMessage(what);
		Bundle bd = new Bundle();
		bd.putString("result", result);
		msg.setData(bd);
		handler.sendMessage(msg);
	}
}
