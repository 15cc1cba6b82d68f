/*
 * Hosts the main three-page ViewPager with an icon indicator, opens on the ringtone list page, and
 * hands the pager to MainActivity. On each page change it may redirect from search to the list
 * page; otherwise it records the index in a bundle, notifies the activity, resets the shared
 * player and sets the top bar.
 */
package com.tormevel.ringtones.for_android;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPageIndicator;

public class MainFragment extends BaseFragment<MainActivity> implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	private MainFragmentAdapter mAdapter;
	private IconPageIndicator mIconIndicator;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built once per instance, and the phone state listener is activated only then; a later
		// call just detaches the kept root from its old parent.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home, null);
			mAdapter = new MainFragmentAdapter(this.getFragmentManager());
			
			try {
				mPager = (ViewPager) rootView.findViewById(R.id.pager);
				mIconIndicator = (IconPageIndicator) rootView.findViewById(R.id.iconIndicator);
				mPager.setAdapter(mAdapter);
				mPager.setCurrentItem(Utils.ListRingtoneFrag);
				mIconIndicator.setViewPager(mPager);
				// The listener is set on the indicator, which in ViewPagerIndicator forwards the
				// pager's page events.
				mIconIndicator.setOnPageChangeListener(this);		
				this.getMainActivity().setViewPagerMain(mPager);
			} catch(Exception e) {
				Log.e(this.getClass().getName(), "Error: .... ", e);
			}
			
			RingtonePlayer play = RingtonePlayer.getInstances();
			play.activePhoneStateListener(this.getContext());
			
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		final MainActivity activity = this.getMainActivity();
		if(activity.isScroll()) {
			// When the scroll flag is set, the listener item is the detail page and the last item
			// was not search, landing on search jumps to the list page without animation and skips
			// the rest.
			if(activity.getCurrentListenerItem() == Utils.DetailFrag && Utils.SearchFrag == position) {
				if(activity.getLastItem() != Utils.SearchFrag) {
					activity.setCurrentItem(Utils.ListRingtoneFrag, false);
					return;
				}
			}
		}
		
		Bundle bun = new Bundle();
		bun.putInt("keyCurrentIndexFrag", position);

		activity.doFragmentListener(position);

		// Hidden first so the search page, which only shows the edit text, keeps the title hidden.
		activity.setVisibilityTextTitleTopBar(View.GONE);

		activity.putListBundle(MainFragment.class.toString(), bun);
		
		RingtonePlayer player = RingtonePlayer.getInstances();
		player.reset();
		
		switch (position) {
		case Utils.ListRingtoneFrag:
			activity.setVisibilityViewTopBar(View.VISIBLE);
			activity.setVisibilityTextTitleTopBar(View.VISIBLE, this.getContext().getResources().getString(R.string.app_name));
			break;
		case Utils.SearchFrag:
			activity.setVisibilityEditText(View.VISIBLE);
			break;
		case Utils.DetailFrag:
			activity.setVisibilityViewTopBar(View.VISIBLE);
			activity.setVisibilityTextTitleTopBar(View.VISIBLE);
			break;
		default:
			activity.setVisibilityViewTopBar(View.VISIBLE);
			activity.setVisibilityTextTitleTopBar(View.VISIBLE, this.getContext().getResources().getString(R.string.app_name));
			break;
		}

	}

}
