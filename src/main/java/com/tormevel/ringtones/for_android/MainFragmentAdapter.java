package com.tormevel.ringtones.for_android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Three pages: 0 is HomeListFragment, 1 is SearchFragment, 2 is DetailFragment. Any other index falls back to HomeListFragment. All pages
 * share one icon.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

	public MainFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getIconResId(int picId) {
			return R.drawable.star;
	}
	
	@Override
	public Fragment getItem(int pos) {
		BaseFragment<MainActivity> fragTemp;
			switch(pos) {
				case Utils.ListRingtoneFrag: 
					fragTemp = new HomeListFragment();
					break;
				case Utils.SearchFrag: 
					fragTemp = new SearchFragment();
					break;
				case Utils.DetailFrag: 
					fragTemp = new DetailFragment();
					break;
				default:
					fragTemp = new HomeListFragment();
					break;
			}
		return fragTemp;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem and the page indexes used in MainFragment.
		return 3;
	}
}
