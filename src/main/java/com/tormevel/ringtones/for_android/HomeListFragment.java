/*
 * Shows a list of downloaded and offline ringtones and sends taps on a row, its icon or its name
 * to the shared RingtonePlayer. The root view is built once and kept across onCreateView calls.
 * loadData fills mList and hands it to a ListRingtoneAdapter, whose loadListener callback wires
 * each new row and marks the row the player is on. A player event hides the spinner shown while an
 * online ringtone starts, and an UpdateListView broadcast naming this class rebuilds the list.
 */
package com.tormevel.ringtones.for_android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home list page. It shows downloaded and offline ringtones and plays them through the shared
 * RingtonePlayer instance.
 */
public class HomeListFragment extends BaseFragment<MainActivity> {

	private ListRingtoneAdapter mAdapter;
	private List<Ringtone> mList = new ArrayList<Ringtone>();
	private ListView mListView;
	private View rootView;
	private RingtonePlayer mPlayer;
	private AdView mAdView;
	private View mLayoutAd;
	private ProgressBar waitProgressBar;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home_list, null);
			
			mPlayer = RingtonePlayer.getInstances();

			try {
				mLayoutAd = rootView.findViewById(R.id.layout_ads);
				mAdView = (AdView) rootView.findViewById(R.id.ad_view);
				if(NetworkChecker.isOnline(this.getContext())) {
					mLayoutAd.setVisibility(View.VISIBLE);
					mAdView.loadAd(MainApplication.buildAdRequest());
				}
				
				mListView = (ListView) rootView.findViewById(R.id.listview_ringtone);
				mListView.setVisibility(View.VISIBLE);
				waitProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_loading);
				waitProgressBar.setVisibility(View.GONE);
				mPlayer.addPlayEventListener(this.playRingtone);
				this.loadData();

			} catch (Exception e) {
				Utils.LOG(e, "Error: ");
			}
		} else {
			// A kept root may still be attached to the previous container, and a view can have
			// only one parent, so it is detached before being returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		this.getContext().registerReceiver(update, new IntentFilter("UpdateListView"));
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mLayoutAd stays null if onCreateView failed before finding it; otherwise the ad reloads
		// on each resume when online.
		if(mLayoutAd != null) {
			if(NetworkChecker.isOnline(this.getContext())) {
				mLayoutAd.setVisibility(View.VISIBLE);
				mAdView.loadAd(MainApplication.buildAdRequest());
			}
			else {
				mLayoutAd.setVisibility(View.GONE);
			}
		}
		// Resume AdView.
		if(this.mAdView != null)
			this.mAdView.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pause AdView.
		if(this.mAdView != null)
			this.mAdView.pause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the list and dropping the adapter and root makes the next onCreateView rebuild
		// everything and reload data.
		mList.clear();
		mAdapter = null;
		rootView = null;
		this.getContext().unregisterReceiver(update);
		if(mPlayer != null)
			mPlayer.removePlayEventListener(this.playRingtone);
		// Destroy AdView.
		if(this.mAdView != null)
			this.mAdView.destroy();
	}

	/**
	 * Appends items of src not already in desc and keeps their order; contains uses equals, so the
	 * first copy wins, e.g. desc [A,B] and src [B,C] gives [A,B,C].
	 */
	private void addList(List<Ringtone> desc, List<Ringtone> src) {
		for (Ringtone ring : src) {
			if (!desc.contains(ring)) {
				desc.add(ring);
			}
		}
	}

	private void loadData() {

		// A non-empty list is kept as is; otherwise downloaded items load first, then both offline
		// sets, without duplicates.
		if (mList.isEmpty()) {
			
			mList = new ArrayList<Ringtone>();			
			
			mList.addAll(Utils.dataDownloaded());
			
			addList(mList, Utils.dataOffline(this.getMainActivity(), true));
			addList(mList, Utils.dataOffline(this.getMainActivity()));			
			
			
		}

		if (mAdapter == null) {
			mAdapter = new ListRingtoneAdapter(this.getMainActivity(), mList);
			mAdapter.setList(mList);
			mAdapter.setLoadViewListener(this.loadListener);
			mListView.setOnItemClickListener(this.itemClick);
			mListView.setOnScrollListener(this.scrollListenner);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(HomeListFragment.currentScrollIndex);
		} else {
			// mList may be a new object after a broadcast reload, so the adapter's reference is
			// replaced before notifying.
			mAdapter.setList(mList);
			mAdapter.notifyDataSetChanged();
		}
		// Set list view height.
		if(mList.size() > 0) {
			mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else if(mList.size() == 0){
			mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	private LoadViewListener loadListener = new LoadViewListener() {

		@Override
		public void setListener(View view) {
			// The adapter sets the ViewHolder as the row's tag and the Ringtone as the layout's
			// tag before calling this.
			final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) view.getTag();
			View.OnClickListener onclick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof ImageView) {
						playRingtone(holder.proBarTime, (ImageView) v, (Ringtone) holder.layout.getTag());
					} else {
						playRingtone(holder.proBarTime, holder.imgStatus, (Ringtone) holder.layout.getTag());
					}

				}
			};
			holder.imgStatus.setOnClickListener(onclick);
			holder.tvRingtoneName.setOnClickListener(onclick);

			Ringtone obj = (Ringtone) holder.layout.getTag();
			// Marks the row the player is on: with getPos() 42, a row whose id is "42" gets the
			// playing icon, and its views are handed to the player.
			if (obj != null 
				&& obj.getId() != null 
				&& !obj.getId().isEmpty() 
				&& String.valueOf(mPlayer.getPos()).equals(obj.getId())) {
				holder.imgStatus.setBackgroundResource(R.drawable.icon_playing);
				mPlayer.setChangeView(holder.proBarTime, holder.imgStatus);
			}
		}

	};
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.list_ringtone_layout);
			ProgressBar ringtoneProgressBar = (ProgressBar) itemLayout.findViewById(R.id.progressBarTimeRingDetail);
			ImageView iconRingtoneStatus = (ImageView) itemLayout.findViewById(R.id.icon_list_ringtone_status);

			// Plays only when the layout carries a Ringtone tag, since the adapter's getItem
			// returns null.
			if (itemLayout.getTag() instanceof Ringtone) {
				playRingtone(ringtoneProgressBar, iconRingtoneStatus, (Ringtone) itemLayout.getTag());
			}
		}
	};
	private EventListener<Ringtone> playRingtone = new EventListener<Ringtone>() {

		@Override
		public void onEvent(Event<Ringtone> e) {
			waitProgressBar.setVisibility(View.GONE);
		}
	};
	
	// Saves the current selection of the list view.
	public static int currentScrollIndex = 0;
	private AbsListView.OnScrollListener scrollListenner = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Static, so the first visible row outlives this fragment and is restored when a new
			// adapter is set.
			currentScrollIndex = firstVisibleItem;
		}
	};

	private void playRingtone(ProgressBar proBar, ImageView imgIconStatus, Ringtone ringtone) {
		// The id must be a decimal integer string, else Integer.valueOf throws. With getPos() 5,
		// tapping id 5 toggles pause and resume, while id 7 resets the player and plays 7.
		int id = Integer.valueOf(ringtone.getId());

		if (mPlayer.getPos() != id) {
			// Only an online ringtone in the stop state shows the spinner; the next player event
			// hides it.
			if(ringtone.isOnline() && ringtone.getStatus().equals("stop")) {
				this.waitProgressBar.setVisibility(View.VISIBLE);
			}
			mPlayer.reset();
			mPlayer.setCurrentPos(id);
			mPlayer.play(ringtone, this.getMainActivity(), proBar, imgIconStatus);
		} else {
			mPlayer.pauseResume();
		}
	}
	
	private BroadcastReceiver update = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			List<String> keyNotGetBroadCast = intent.getStringArrayListExtra("keyNotGetBroadCast");
			if (keyNotGetBroadCast != null) {
				// Reloads only when the extra names this class; the new empty list makes loadData
				// refill it.
				if (keyNotGetBroadCast.contains(HomeListFragment.class.getSimpleName())) {
					mList = new ArrayList<Ringtone>();
					loadData();
				}
			}
		}
	};
}
