/*
 * Turns a list of Ringtone items into list rows, where an item that is not a ringtone becomes a
 * centered header row without buttons. Each getView inflates a fresh row, fills a ViewHolder, tags
 * the layout with the Ringtone and the row with the holder, then passes the row to the
 * LoadViewListener so the host can add click handling. The row's button opens the detail page for
 * that ringtone.
 */
package com.tormevel.ringtones.for_android;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ListRingtoneAdapter extends BaseAdapter {
	public interface OnLoadMore {
		public void loadMore();
	}

	private LayoutInflater mInflater;
	private List<Ringtone> mList;
	private ViewHolder holder;
	private MainActivity mainActivity;
	private LoadViewListener loadViewListener;

	public ListRingtoneAdapter(MainActivity mContext, List<Ringtone> _mList) {
		super();
		mInflater = LayoutInflater.from(mContext);
		mainActivity = mContext;
		mList = _mList;
		RingtonePlayer.getInstances();
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public boolean isEmpty() {
		// Always false, so a ListView never swaps in its empty view, even with no items.
		return false;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged.
	 */
	public void setList(List<Ringtone> list) {
		this.mList = list;
	}

	@Override
	public Object getItem(int position) {

		// Returns null, and ids are always 0; callers read the Ringtone from the row layout's tag
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setLoadViewListener(LoadViewListener loadViewListener) {
		this.loadViewListener = loadViewListener;
	}

	public int getCount() {
		return mList.size();
	}

	@SuppressLint("ViewHolder")
	public View getView(int position, View view, ViewGroup parent) {

		// convertView is ignored, so every call inflates a new row and overwrites the holder field
		// with it.
		holder = new ViewHolder();
		view = mInflater.inflate(R.layout.ringtone_listview, null);
		holder.layout = (RelativeLayout) view.findViewById(R.id.list_ringtone_layout);
		holder.imgStatus = (ImageView) view.findViewById(R.id.icon_list_ringtone_status);
		holder.proBarTime = (ProgressBar) view.findViewById(R.id.progressBarTimeRingDetail);
		holder.proBarTime.setProgress(0);
		holder.tvRingtoneName = (TextView) view.findViewById(R.id.ringtone_list_name);
		holder.btnClick = (ImageButton) view.findViewById(R.id.btn_click);
		Ringtone r = mList.get(position);
		holder.layout.setTag(r);

		if (!r.isRingtone()) {
			holder.btnClick.setVisibility(View.GONE);
			holder.imgStatus.setVisibility(View.GONE);
			holder.tvRingtoneName.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			int sizePadding = mainActivity.getResources().getDimensionPixelOffset(R.dimen.keyword_padding_left);
			holder.layout.setPadding(0, 0, sizePadding, 0);
		} else {
			if ("pause".equals(r.getStatus())) {
				holder.imgStatus.setImageResource(R.drawable.icon_pause);
			} else{
				holder.imgStatus.setImageResource(R.drawable.icon_normal);
			}
			holder.btnClick.setVisibility(View.VISIBLE);
			holder.btnClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Expects the button's direct parent to carry the Ringtone tag.
					View parentView = (View) v.getParent();
					Ringtone r = (Ringtone) parentView.getTag();
					// Page 2 of the main pager is DetailFragment.
					mainActivity.getViewPagerMain().setCurrentItem(Utils.DetailFrag);
					mainActivity.doPutRingtoneListener(r);
				}
			});
		}
		// Header rows use fixed titles for the first three positions.
		if (!r.isRingtone()) {
			// Positions 0 to 2 get fixed titles only when they are headers; a header at 3 or later
			// shows its own name.
			if (position == 0) {
				holder.tvRingtoneName.setText(R.string.search_trends);
				holder.tvRingtoneName.setAllCaps(true);
			} else if (position == 1) {
				holder.tvRingtoneName.setText(R.string.top_new);
			} else if (position == 2) {
				holder.tvRingtoneName.setText(R.string.top_downloads);
			} else {
				holder.tvRingtoneName.setText(r.getName());
			}
		} else {
			holder.tvRingtoneName.setText(r.getName());
		}
		holder.tvRingtoneName.setTypeface(mainActivity.getFontMuaThu());
		view.setTag(holder);
		// Tags are set before this call because the listener reads them.
		if (loadViewListener != null) {
			loadViewListener.setListener(view);
		}
		return view;
	}

	public class ViewHolder {
		public ImageView imgStatus;
		public ProgressBar proBarTime;
		public TextView tvRingtoneName;
		public ImageButton btnClick;
		public RelativeLayout layout;
	}

}
