/*
 * Feeds a ViewPager from a caller-supplied list of fragments. Position maps straight to a list
 * index, and the page count is read from the list's size on each call.
 */
package net.tellafen.carRepairing.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class EvaluateFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentList;

	public EvaluateFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
