/*
 * Adapts a JSON array of evaluations to list rows, one row per element. Each row shows the
 * evaluation text, the user name, the time and a circular avatar thumbnail, and every row uses the
 * same rate string as its title.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.net.Constants;
import net.tellafen.carRepairing.net.impl.CircleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private JSONArray data;
	private ImageLoader imageLoader;
	private String rate;

	/**
	 * data must not be null, because getCount calls its length.
	 */
	public EvaluateAdapter(Context context, JSONArray data, String rate) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		imageLoader = ImageLoader.getInstance();
		this.rate = rate;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, but their child views are looked up again on each call.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_evaluate, null);
		TextView title = (TextView) convertView.findViewById(R.id.tv_title);
		TextView content = (TextView) convertView.findViewById(R.id.tv_content);
		TextView user = (TextView) convertView.findViewById(R.id.tv_user);
		ImageView header = (ImageView) convertView.findViewById(R.id.iv_header);
		TextView time = (TextView) convertView.findViewById(R.id.tv_time);
		try {
			JSONObject item = data.getJSONObject(position);
			// Every row gets the same title, taken from the rate passed to the constructor.
			title.setText(rate);
			content.setText(item.getString("evaluation"));
			user.setText(item.getString("showName"));
			time.setText(item.getString("evaluateTime"));
			// Builds the thumbnail URL as IMAGE_HOST, then the avatar value, then "-" and
			// THUMBNAIL_SIZE. Example: avatar "a1" gives IMAGE_HOST + "a1-" + THUMBNAIL_SIZE.
			imageLoader.displayImage(
					Constants.IMAGE_HOST
							+ item.getString("avatar")
							+ "-" + Constants.THUMBNAIL_SIZE, header,
					new CircleImageLoadingListener());
		} catch (JSONException e) {
			// A missing key stops the row part-way, so fields not yet set keep the text of the
			// recycled row.
			e.printStackTrace();
		}
		return convertView;
	}

}
