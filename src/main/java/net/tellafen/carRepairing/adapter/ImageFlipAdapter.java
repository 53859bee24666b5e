/*
 * Pages through images whose paths are held as strings in a JSON array. Each page is inflated from
 * page_image_flip_item, its image is loaded by the image loader from IMAGE_HOST plus the path, and
 * the page view is added to the container. That view is also returned as the page key, which is
 * why isViewFromObject compares by identity and destroyItem can cast the key back to a View to
 * remove it.
 */
package net.tellafen.carRepairing.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.net.Constants;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageFlipAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private JSONArray photos;

	public ImageFlipAdapter(Context context, JSONArray photos) {
		inflater = LayoutInflater.from(context);
		this.photos = photos;
	}

	@Override
	public int getCount() {
		return photos.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = inflater.inflate(R.layout.page_image_flip_item, container, false);
		try {
			// If the entry at this position is missing, getString throws; the page is still added,
			// with no image loaded.
			ImageLoader.getInstance().displayImage(Constants.IMAGE_HOST + photos.getString(position),
					(ImageView) page.findViewById(R.id.iv_image));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
