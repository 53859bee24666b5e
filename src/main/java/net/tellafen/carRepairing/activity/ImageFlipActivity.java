/*
 * Shows the order photos passed in as a JSON array string in a swipeable pager, with a
 * "current/total" page counter above it.
 */
package net.tellafen.carRepairing.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.ImageFlipAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 图片浏览
 */
public class ImageFlipActivity extends BaseActivity{
	
	private JSONArray orderPhotos;
	private TextView pageNum;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_flip);
		initView();
	}
	
	private void initView(){
		try {
			// The "orderPhotos" extra must hold a JSON array. A parse failure is only printed.
			orderPhotos = new JSONArray(getIntent().getStringExtra("orderPhotos"));
		} catch (JSONException e) { e.printStackTrace(); }
		pageNum = (TextView)findViewById(R.id.tv_page_num);
		ViewPager vpPages = (ViewPager)findViewById(R.id.vp_pages);
		vpPages.setAdapter(new ImageFlipAdapter(this, orderPhotos));
		vpPages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The counter is 1-based and uses the page under the scroll position. For example,
				// the first of 5 photos shows "1/5".
				pageNum.setText((position+1)+"/"+orderPhotos.length());
			}
			public void onPageScrollStateChanged(int state) {}
		});
	}
}
