/*
 * Shows the user's tags and lets the user add new ones. The tag list is cached in
 * MainApplication's tagRsult. When the cache is set, the TagView is bound at once; otherwise
 * getTagList fetches the list first. Adding a tag goes through the adapter's onAdd callback to
 * addTagList. A successful add calls getTagList again, which replaces the cache and binds a fresh
 * adapter.
 */
package net.tellafen.carRepairing.activity;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.tellafen.carRepairing.MainApplication;
import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.customWidget.tagView.TagView;
import net.tellafen.carRepairing.customWidget.tagView.impl.TagAdapter;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.ErrListener;
import net.tellafen.carRepairing.net.impl.SucListener;
import net.tellafen.carRepairing.net.request.CustomStringRequest;
import net.tellafen.carRepairing.utils.Loger;

import org.json.JSONException;
import org.json.JSONObject;

public class TagActivity extends BaseActivity implements TagAdapter.OnAddTagListenter {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		initView();
	}

	private void initView() {
		setTitle("个人标签");
		// The cache outlives this activity, so a later visit skips the network call. The adapter
		// is given only the activity, not the data.
		if (MainApplication.getInstance().tagRsult!=null) {
			TagView tagView = (TagView) findViewById(R.id.tag);
			TagAdapter tagAdapter = new TagAdapter(this);
			tagAdapter.setOnAddTagListener(this);
			tagView.setAdapter(tagAdapter);
		}else {
			getTagList();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void getTagList() {
		// The list request carries only the token header and an empty parameter map.
		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> params = new HashMap<String, String>();
		// The progress dialog is cancelled in both the success listener and the error listener.
		progressDialog.show();
		queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.list_label, params,
				head, new SucListener() {
					@Override
					public void onResponse(String response) {
						super.onResponse(response);
						progressDialog.cancel();
						try {
							JSONObject data = new JSONObject(response);
							// Only a reply with a "result" object updates the cache and rebinds
							// the view. Any other reply is just logged.
							if (data.has("result")) {
								MainApplication.getInstance().tagRsult = data.getJSONObject("result");
								TagView tagView = (TagView) findViewById(R.id.tag);
								TagAdapter tagAdapter = new TagAdapter(TagActivity.this);
								tagAdapter.setOnAddTagListener(TagActivity.this);
								tagView.setAdapter(tagAdapter);
							}
							Loger.i("tag", response.toString());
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

	public void addTagList(String tagName) {
		Map<String, String> head = new HashMap<String, String>();
		head.put("x-token", preferenceStorage.getToken());
		Map<String, String> params = new HashMap<String, String>();
		// The new tag's name is sent as the "labelName" form parameter.
		params.put("labelName", tagName);
		progressDialog.show();
		queue.add(new CustomStringRequest(Request.Method.POST, Constants.HOST + Constants.add_label,
				params, head, new SucListener() {
					@Override
					public void onResponse(String response) {
						super.onResponse(response);
						progressDialog.cancel();
						try {
							JSONObject data = new JSONObject(response);
							if (data.has("result")) {
								// A successful add reloads the list, so the new tag appears and
								// the cache is refreshed.
								getTagList();
							}
							Loger.i("tag", response.toString());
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

	@Override
	public void onAdd(String tagName) {
		this.addTagList(tagName);
	}
}
