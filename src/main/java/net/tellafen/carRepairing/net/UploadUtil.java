/*
 * Starts multipart uploads in one of two ways. The first is on a background thread that is created
 * lazily, running UpLoadTask or UploadHttpUrlTask, which report to a Handler. The second builds a
 * MultipartRequest and adds it to a Volley queue that the caller supplies. The three executor
 * methods share a single-thread executor, so their uploads run one at a time in the order they
 * were submitted. close shuts that executor down but keeps the field, so it should be the last
 * call on an instance: ExecutorService rejects any task submitted after shutdown.
 */
package net.tellafen.carRepairing.net;

import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.tellafen.carRepairing.net.request.MultipartEntity;
import net.tellafen.carRepairing.net.request.MultipartRequest;
import net.tellafen.carRepairing.net.task.UpLoadTask;
import net.tellafen.carRepairing.net.task.UploadHttpUrlTask;

public class UploadUtil {

	/**
	 * Created by the first executor-based upload call and reused by the later ones.
	 */
	private ExecutorService executor;

	/**
	 * Returns at once; the UpLoadTask later sends SUC or FAILURE to the handler, with a Bundle in
	 * msg.obj.
	 */
	public void upLoadByHttpclient(String path, Map<String, File> files, Map<String, String> stringParams,
			Map<String, String> headers, Handler handler) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.submit(new UpLoadTask(path, files, stringParams, headers, handler));
	}

	/**
	 * Queues the upload the same way as upLoadByHttpclient, but the request is made by
	 * UploadHttpUrlTask.
	 */
	public void upLoadByHttpUrl(String path, Map<String, File> files, Map<String, String> stringParams,
			Map<String, String> headers, Handler handler) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.submit(new UploadHttpUrlTask(path, files, stringParams, headers, handler));
	}

	/**
	 * Same as upLoadByHttpUrl, plus the extra File-to-String map, which is handed to
	 * UploadHttpUrlTask unchanged.
	 */
	public void upLoadByHttpUrlRepeat(String path, Map<String, File> files, Map<File, String> filesRepeat,
			Map<String, String> stringParams, Map<String, String> headers, Handler handler) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.submit(new UploadHttpUrlTask(path, files, filesRepeat, stringParams, headers, handler));
	}

	/**
	 * Runs on Volley's threads instead of the executor; the listener or errorListener is called
	 * with the outcome, and a null headers, params or files map is simply skipped.
	 */
	public void upLoadByVolley(String path, Map<String, File> files, Map<String, String> params,
			Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener,
			RequestQueue queue) {
		MultipartRequest request = new MultipartRequest(path, listener, errorListener);
		if (headers != null) {
			Set<Map.Entry<String, String>> headerSet = headers.entrySet();
			Iterator<Map.Entry<String, String>> it = headerSet.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}

		// The request's own entity is filled in place, and every part is added before queue.add so
		// the body is complete before Volley can dispatch it.
		MultipartEntity multi = request.getMultiPartEntity();

		if (params != null) {
			Set<Map.Entry<String, String>> paramsSet = params.entrySet();
			Iterator<Map.Entry<String, String>> it = paramsSet.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				multi.addStringPart(entry.getKey(), entry.getValue());
			}
		}

		if (files != null) {
			Set<Map.Entry<String, File>> fileSet = files.entrySet();
			Iterator<Map.Entry<String, File>> it = fileSet.iterator();
			while (it.hasNext()) {
				Map.Entry<String, File> entry = it.next();
				multi.addFilePart(entry.getKey(), entry.getValue());
			}
		}
		queue.add(request);
	}

	/**
	 * Lets running and queued uploads finish for up to 5 seconds, then calls shutdownNow, which
	 * interrupts the worker and drops any tasks that have not started.
	 */
	public void close() {
		if (executor != null) {
			executor.shutdown();
			try {
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
					executor.shutdownNow();
				}
			} catch (InterruptedException e) {

			}
		}
	}
}
