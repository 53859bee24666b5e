/*
 * Shows customer reviews in a ViewPager holding three EvaluateFragment pages of types 30, 20 and
 * 10, in page order 0 to 2. Selecting a page makes only the matching indicator in tabArr visible,
 * and three clickable rows jump to pages 0, 1 and 2. The public layoutCount fills the three count
 * labels on its first call only.
 */
package net.tellafen.carRepairing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import net.tellafen.carRepairing.R;
import net.tellafen.carRepairing.adapter.EvaluateFragmentAdapter;
import net.tellafen.carRepairing.fragment.EvaluateFragment;

public class EvaluateActivity extends BaseActivity {

	private ArrayList<View> tabArr;
	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate);
		initView();
	}

	private void initView(){
		setTitle("客户评价");
		tabArr = new ArrayList<View>();
		tabArr.add(findViewById(R.id.tab_1));
		tabArr.add(findViewById(R.id.tab_2));
		tabArr.add(findViewById(R.id.tab_3));
		viewPager = (ViewPager) findViewById(R.id.vp_display);
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		// The order here fixes the page indices: type 30 is page 0, reached from rl_perfect, and
		// type 10 is page 2, reached from rl_bad.
		fragmentList.add(new EvaluateFragment().setType(30));
		fragmentList.add(new EvaluateFragment().setType(20));
		fragmentList.add(new EvaluateFragment().setType(10));
		viewPager.setAdapter(new EvaluateFragmentAdapter(getSupportFragmentManager(),fragmentList));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int index) {
				layoutTab(index);
			}});
	}
	
	private boolean hasLayoutCount;
	public void layoutCount(int badCount, int generalCount, int goodCount){
		// hasLayoutCount turns later calls into no-ops, so the first counts passed stay on screen
		// even if a later call brings different numbers.
		if (!hasLayoutCount) {
			((TextView)findViewById(R.id.tv_bad_count)).setText("(" + badCount + ")");
			((TextView)findViewById(R.id.tv_general_count)).setText("(" + generalCount + ")");
			((TextView)findViewById(R.id.tv_good_count)).setText("(" + goodCount + ")");
			hasLayoutCount = true;
		}
	}	
	private void layoutTab(int index){
		// Hides every indicator, then shows the one at index. This relies on tabArr and the pager
		// both having three entries in the same order.
		for (View view : tabArr) {
			view.setVisibility(View.GONE);
		}
		tabArr.get(index).setVisibility(View.VISIBLE);
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.rl_perfect:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rl_good:
			viewPager.setCurrentItem(1);
			break;
		case R.id.rl_bad:
			viewPager.setCurrentItem(2);
			break;
			
		default:
			break;
		}
	}
}
