/*
 * Shows a search screen listing ringtones that match a typed key. Offline entries whose names
 * contain the key appear at once, then pages from DataService are appended as the user scrolls to
 * the bottom. An empty key instead loads a keyword list from DataService; tapping a row that has
 * nothing to play copies its name into the search text and searches for it. Page fetches run as
 * SearchRingtoneTask instances queued in TaskSearch, with the flags isDoSearch, isDone and
 * isLastPage deciding when the next page may start. Row taps go to RingtonePlayer, whose events
 * and an UpdateListView broadcast refresh the view.
 */
package com.tormevel.ringtones.for_android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SearchFragment extends BaseFragment<MainActivity> {
    /**
     * Static, so the first visible row survives the view being rebuilt. loadData restores it with
     * setSelection when it first creates the adapter, and each new search resets it to 0.
     */
    public static int currentScrollIndex = 0;
    private View rootView;
    private ProgressBar waitProgressBar;

    private ListView mListView;
    private List<Ringtone> mList = new ArrayList<>();

    private ListRingtoneAdapter mAdapter;
    private AdView mAdView;
    private View mLayoutAd;

    // manage play ringtone
    private RingtonePlayer mPlayer;
    /**
     * Called by the adapter for each row view. The row's Ringtone is read from holder.layout's tag
     * at click time, so a reused row acts on whatever entry it shows when tapped.
     */
    private LoadViewListener loadListener = new LoadViewListener() {
        @Override
        public void setListener(View view) {
            ListRingtoneAdapter.ViewHolder holder;

            holder = (ListRingtoneAdapter.ViewHolder) view.getTag();
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    Ringtone ringtone = (Ringtone) holder.layout.getTag();
                    // Playable rows go to the player, using the tapped icon if the icon itself was
                    // tapped and the row's status icon otherwise. A row with nothing to play but a
                    // non-null url is treated as a keyword and searched.
                    if (ringtone.isRingtone()) {

                        if (clickedView instanceof ImageView) {
                            playRingtone(holder.proBarTime, (ImageView) clickedView, ringtone);
                        } else {
                            playRingtone(holder.proBarTime, holder.imgStatus, ringtone);
                        }
                    } else if(ringtone.getUrl() != null) {
                        getMainActivity().setTextSearch(ringtone.getName(), false);
                        searchListener.doSearch(ringtone.getName());
                    }
                }
            };

            holder.imgStatus.setOnClickListener(clickListener);
            holder.tvRingtoneName.setOnClickListener(clickListener);

            // check if this ringtone is the one playing.
            Ringtone ringtone = (Ringtone) holder.layout.getTag();
            // The player's position is an int and ids are strings, so they are matched on the
            // decimal text. On a match the playing icon is restored and the player is given this
            // row's progress bar and icon.
            if (ringtone != null && ringtone.getId() != null && !ringtone.getId().isEmpty() && String.valueOf(mPlayer.getPos()).equals(ringtone.getId())) {
                holder.imgStatus.setBackgroundResource(R.drawable.icon_playing);
                mPlayer.setChangeView(holder.proBarTime, holder.imgStatus);
            }
        }
    };

    /**
     * Any player event hides the loading spinner that playRingtone shows while an online entry
     * starts.
     */
    private EventListener<Ringtone> playRingtone = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            waitProgressBar.setVisibility(View.GONE);
        }
    };

    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Taps anywhere else on the row play the entry stored on the row layout's tag.
            // Non-ringtone rows are ignored here.
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.list_ringtone_layout);
            if (layout.getTag() instanceof Ringtone) {
                Ringtone ringtone = (Ringtone) layout.getTag();

                Utils.LOG("Play: RIngtone", ringtone);
                if (ringtone.isRingtone()) {
                    ProgressBar proBar = (ProgressBar) layout.findViewById(R.id.progressBarTimeRingDetail);

                    ImageView imgIconStatus = (ImageView) layout.findViewById(R.id.icon_list_ringtone_status);

                    playRingtone(proBar, imgIconStatus, ringtone);
                }
            }
        }

    };

    private AbsListView.OnScrollListener scrollListenner = new AbsListView.OnScrollListener() {
        private long lastRun = 0L;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            SearchFragment.currentScrollIndex = firstVisibleItem;
            // Fires only when the last row is visible and the list is longer than the screen.
            // Example: first 10, visible 5, total 15 gives 10 + 5 == 15, so a page is requested;
            // with visible 5 and total 5 nothing happens.
            if (visibleItemCount < totalItemCount && totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                long current = System.currentTimeMillis();
                Utils.LOG("Time: ", "last run: " + (current - lastRun));
                // The 1000 ms gap keeps repeated scroll callbacks from queuing many page tasks.
                // Clearing isDoSearch makes TaskSearch.run wait for a finished task (isDone) and
                // pause 200 ms first.
                if (!isLastPage && keepKeySearch != null && keepKeySearch.length() > 0 && (current - lastRun) > 1000) {
                    lastRun = current;
                    isDoSearch = false;
                    taskSearch.addTask(new SearchRingtoneTask()).run();
                }
            }
        }
    };



    // manage Task searching ringtones from internet
    private String keepKeySearch = "";
    /**
     * isLastPage stops scroll paging after an empty page. isDone is true from a page task's end to
     * the next one's start. isDoSearch is set by a fresh search and cleared by scroll paging.
     * lastPage is the number of the page last requested.
     */
    private boolean isLastPage = false;
    private boolean isDone = false;
    private boolean isDoSearch = false;
    private int lastPage = 0;
    private TaskSearch taskSearch = new TaskSearch();
    private SearchListener searchListener = new SearchListener() {
        @Override
        public void doSearch(String text) {
            // A new search restarts paging from page 1 and clears the last-page flag before any
            // task runs.
            currentScrollIndex = 0;
            lastPage = 0;
            isLastPage = false;
            isDoSearch = true;
            keepKeySearch = text.trim();

            // Offline matching is a case-insensitive substring test on getName, so an entry
            // without a name is matched on its title.
            if (keepKeySearch.length() != 0) {
                List<Ringtone> offlineRingtons = Utils.dataOffline(getMainActivity());

                // A new list object replaces the old one; SearchRingtoneTask appends network pages
                // to this same list.
                mList = new ArrayList<Ringtone>();
                for (Ringtone dt : offlineRingtons) {
                    if (dt.getName().toLowerCase().contains(keepKeySearch.toLowerCase())) {
                        mList.add(dt);
                    }
                }

                loadData(mList);
                taskSearch.addTask(new SearchRingtoneTask()).run();
            } else {

                // An empty or blank key shows keywords instead of results.
                loadKeyword();
            }
        }
    };

    /**
     * Holds pending page tasks. The queue is created lazily and set to null while run is handling
     * it.
     */
    private class TaskSearch {
        private Queue<SearchRingtoneTask> tasks = null;

        public TaskSearch addTask(SearchRingtoneTask task) {
            if (tasks == null) {
                tasks = new LinkedBlockingQueue<SearchRingtoneTask>();
            }

            tasks.add(task);
            return this;
        }

        public TaskSearch addTasks(Collection<SearchRingtoneTask> intTasks) {
            for (SearchRingtoneTask task : intTasks) {
                addTask(task);
            }
            return this;
        }

        synchronized public void run() {
            // Nothing starts unless a fresh search is underway or the last task has finished. That
            // keeps scroll requests made during a page load queued until onPostExecute calls run
            // again. When offline, the queue is kept and a toast is shown.
            if ((isDoSearch || isDone) && tasks != null) {
                if (!NetworkChecker.isOnline(getContext())) {
                    showToast(R.string.internet_disconnected);
                    return;
                }
                // The queue is detached first so that addTask calls during the pause go to a new
                // queue. The leftover tasks are appended after those by addTasks.
                Queue<SearchRingtoneTask> tmp = tasks;
                tasks = null;

                if (!isDoSearch) {
                    try {
                        // Paging runs wait 200 ms on the calling thread, which for scroll and
                        // onPostExecute callbacks is the UI thread.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        Utils.LOG(e, "Error wait");
                    }
                }

                // At most one task starts per run, and the rest wait for the next run. With an
                // empty key, the polled task is dropped without running.
                SearchRingtoneTask task = tmp.poll();
                if (task != null && keepKeySearch != null && keepKeySearch.length() > 0) {
                    task.execute(keepKeySearch);
                }
                addTasks(tmp);
            }
        }
    }

    /**
     * Fetches one page for a key on a worker thread, then appends it to mList on the UI thread.
     */
    private class SearchRingtoneTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
        private String key = "";

        @Override
        protected void onPreExecute() {
            // Clearing isDone stops run from starting another page while this one loads, unless
            // isDoSearch is set.
            isDone = false;

            waitProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Ringtone> doInBackground(String... keySearch) {
            if (keySearch.length > 0) {
                key = keySearch[0];
            }
            // The page counter is shared by all tasks and incremented here, so the first task
            // after a search asks for page 1.
            ++lastPage;

            return DataService.searchRingtone(key, lastPage);
        }

        @Override
        protected void onPostExecute(List<Ringtone> result) {
            // A page of an earlier search is dropped. A null or empty page marks the end and
            // stops scroll paging.
            if (key.equals(keepKeySearch)) {
                if (result != null && result.size() > 0) {
                    mList.addAll(result);
                    loadData(mList);
                    isLastPage = false;
                } else {
                    isLastPage = true;
                }
            }

            isDone = true;
            waitProgressBar.setVisibility(View.GONE);
            // Chains into the next queued task, if there is one.
            taskSearch.run();
        }
    }

    private BroadcastReceiver update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<String> keys = intent.getStringArrayListExtra("keyNotGetBroadCast");
            // Redraws the current list when the broadcast's key list names this class.
            if (keys != null && keys.contains(SearchFragment.class.getSimpleName()) && mList != null && mListView != null) {
                loadData(mList);
            }
        }
    };

    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and kept. On later calls it is detached from its old parent so it
        // can be attached again.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_search, null);
            mPlayer = RingtonePlayer.getInstances();

            try {
                mLayoutAd = rootView.findViewById(R.id.layout_search_ads);
                mAdView = (AdView) rootView.findViewById(R.id.ad_search_view);
                // The ad is loaded only when a connection is present.
                if (NetworkChecker.isOnline(getContext())) {
                    mLayoutAd.setVisibility(View.VISIBLE);
                    mAdView.loadAd(MainApplication.buildAdRequest());
                }

                mListView = (ListView) rootView.findViewById(R.id.listsearch_ringtone);
                mListView.setVisibility(View.VISIBLE);
                waitProgressBar = (ProgressBar) rootView
                        .findViewById(R.id.progress_bar_loading);
                waitProgressBar.setVisibility(View.GONE);

                mPlayer.addPlayEventListener(playRingtone);

                MainActivity activity = getMainActivity();
                activity.setSearchListener(getClass().getName(), searchListener);
                String keySearch = activity.getSetSearchKey();
                // Runs the activity's pending key; a null key acts as empty and loads keywords.
                searchListener.doSearch(keySearch == null ? "" : keySearch);
            } catch (Exception ex) {
                Utils.LOG(ex, "Error: ");
            }
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Registered on each call, outside the build-once block. onDestroy unregisters it.
        getContext().registerReceiver(update, new IntentFilter("UpdateListView"));

        return rootView;
    }

    private void loadKeyword() {
        // When offline, nothing is cleared or loaded.
        if (!NetworkChecker.isOnline(getContext())) {
            return;
        }

        // The keyword list is handed to the adapter directly, so mList stays empty until the next
        // search.
        mList.clear();
        new AsyncTask<String, Void, List<Ringtone>>() {
            @Override
            protected List<Ringtone> doInBackground(String... params) {
                return DataService.getKeywords();
            }

            @Override
            protected void onPostExecute(List<Ringtone> result) {
                super.onPostExecute(result);
                loadData(result);
            }
        }.execute("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ad visibility follows the connection each time the screen returns, and a new ad is
        // loaded when online.
        if (mLayoutAd != null) {
            if (!NetworkChecker.isOnline(getContext())) {
                mLayoutAd.setVisibility(View.GONE);
            } else {
                mLayoutAd.setVisibility(View.VISIBLE);
                mAdView.loadAd(MainApplication.buildAdRequest());
            }
        }

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreateView.
        getContext().unregisterReceiver(update);

        if (mPlayer != null) {
            mPlayer.removePlayEventListener(playRingtone);
        }

        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public void loadData(List<Ringtone> list) {
        // The first call creates the adapter and attaches the click and scroll listeners, so
        // paging and taps only work once data has been loaded. Later calls just swap the list.
        if (mAdapter == null) {
            mAdapter = new ListRingtoneAdapter(getMainActivity(), list);
            mAdapter.setList(list);
            mAdapter.setLoadViewListener(loadListener);
            mListView.setOnItemClickListener(itemClick);
            mListView.setOnScrollListener(scrollListenner);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mListView.setSelection(currentScrollIndex);
        } else {
            mAdapter.setList(list);
            mAdapter.notifyDataSetChanged();
        }

        // The list fills the screen when it has rows and shrinks to its content when it is empty.
        if (list.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (list.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void playRingtone(ProgressBar proBar, ImageView imgIconStatus,
                              Ringtone ringtone) {

        // The id must be a decimal integer, or Integer.valueOf throws NumberFormatException. If
        // the position matches the player's, playback toggles pause; otherwise the player is reset
        // and this entry starts, with the spinner shown while an online, stopped entry loads.
        int position = Integer.valueOf(ringtone.getId());
        if (mPlayer.getPos() != position) {
            if (ringtone.isOnline() && ringtone.getStatus().equals("stop")) {
                waitProgressBar.setVisibility(View.VISIBLE);
            }
            mPlayer.reset();
            mPlayer.setCurrentPos(position);
            mPlayer.play(ringtone, getMainActivity(), proBar, imgIconStatus);
        } else {
            mPlayer.pauseResume();
        }
    }

    public void showToast(final int toast) {
        // Posts to the UI thread, so it can be called from any thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
