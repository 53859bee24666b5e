/*
 * Downloads urlStr with an HttpURLConnection GET, streams the body into path/fileName, and reports
 * the result to a Handler. On success the Handler gets SUC with the keys "file" (the written path)
 * and "url". On any exception it gets FAILURE with the key "msg". Both results are attached
 * through msg.setData, unlike UpLoadTask, which uses msg.obj. Both streams are closed in the
 * finally block whatever the outcome.
 */
package net.tellafen.carRepairing.net.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

	private String urlStr;
	private String path;
	private String fileName;
	private Handler handler;

	public static final int SUC = 0;
	public static final int FAILURE = 1;

	public DownloadTask(String urlStr, String path, String fileName, Handler handler) {
		this.urlStr = urlStr;
		this.path = path;
		this.fileName = fileName;
		this.handler = handler;
	}

	@Override
	public void run() {
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			inputStream = urlConnection.getInputStream();
			File resultFile = new File(path + "/" + fileName);
			// Returns false if the file already exists, and the FileOutputStream then truncates
			// it, so an earlier download under the same name is overwritten.
			resultFile.createNewFile();
			fileOutputStream = new FileOutputStream(resultFile);
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			// read returns -1 only at end of stream; a read may fill less than 4096 bytes, so only
			// len bytes are written.
			while ((len = inputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, len);
				Log.i("tag", len + "");
			}
			fileOutputStream.flush();

			Message msg = handler.obtainMessage(SUC);

			Bundle bd = new Bundle();
			bd.putString("file", path + "/" + fileName);
			bd.putString("url", urlStr);
			msg.setData(bd);

			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage(FAILURE);
			Bundle bd = new Bundle();
			bd.putString("msg", "fail to download");
			msg.setData(bd);
			handler.sendMessage(msg);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
