package com.tormevel.ringtones.for_android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Three pages: 0 is LFRG, 1 is SFRG, 2 is DTFRGM. Any other index falls back to LFRG. All pages
 * share one icon.
 */
public class MGRGAD extends FragmentPagerAdapter implements IconPagerAdapter{

	public MGRGAD(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getIconResId(int picId) {
			return R.drawable.star;
	}
	
	@Override
	public Fragment getItem(int pos) {
		BFRGM<MainActivity> fragTemp;
			switch(pos) {
				case 0: 
					fragTemp = new LFRG();
					break;
				case 1: 
					fragTemp = new SFRG();
					break;
				case 2: 
					fragTemp = new DTFRGM();
					break;
				default:
					fragTemp = new LFRG();
					break;
			}
		return fragTemp;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem and the page indexes used in MFRG.
		return 3;
	}
}
