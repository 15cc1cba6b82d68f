/*
 * The activity sets up a top bar whose search box offers suggestions, adds MainFragment on a fresh
 * start, reads notification extras, starts NTFService and loads server settings in the background.
 * MainFragment hands it the pager, and fragments register listeners in string-keyed maps; page
 * changes, ringtone picks and searches are passed to every listener in registration order. A
 * search key from an intent waits in setSearchKey with a pending flag until the pager exists, and
 * then openSearchKey moves to the search page and runs the search.
 */
package com.tormevel.ringtones.for_android;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tormevel.ringtones.for_android.service.NTFService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The only screen: a top bar (title or search box) above MainFragment, the three-page pager.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Stays null until MainFragment creates its view, which is why openSearchKey checks it.
	 */
	private ViewPager viewPagerMain;
	/**
	 * False only while setCurrentItem runs. MainFragment.onPageSelected reads it so its redirect
	 * applies only to moves not made through setCurrentItem.
	 */
	private boolean scroll = true;
	/**
	 * Updated only in doFragmentListener. Example: moving from page 0 to page 2 leaves currentItem
	 * 2 and lastItem 0, so a swipe back to page 1 is redirected to page 0 by MainFragment.
	 */
	private int currentItem = Utils.ListRingtoneFrag;
	private int lastItem = Utils.ListRingtoneFrag;
	/**
	 * Linked maps keep call order; putting a listener under an existing key replaces the old one,
	 * so re-registering does not add a second call.
	 */
	private final Map<String, FragmentListener> fragmentListeners = new LinkedHashMap<String, FragmentListener>();
	private final Map<String, PutRingtoneListener> putRingtoneListeners = new LinkedHashMap<String, PutRingtoneListener>();
	private final Map<String, SearchListener> searchListeners = new LinkedHashMap<String, SearchListener>();
	/**
	 * MainFragment stores the selected page index here under its class name.
	 */
	private final Map<String, Bundle> listBundle = new HashMap<String, Bundle>();

	private View viewTopBar;
	private TextView textTitleTopBar;
	private UITextView editSearch;
	private AutoCompleteAdapter searchAdapter;
	private Typeface fontMuaThu;
	private String setSearchKey;
	private boolean searchKeyPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RingtonePlayer.getInstances().setContext(getApplicationContext());

		viewTopBar = findViewById(R.id.layout_top_bar);
		textTitleTopBar = (TextView) findViewById(R.id.text_title_top_bar);
		textTitleTopBar.setTypeface(getFontMuaThu());
		editSearch = (UITextView) findViewById(R.id.edit_search);
		editSearch.setTypeface(getFontMuaThu());
		editSearch.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_search_loading));
		searchAdapter = new AutoCompleteAdapter(this);
		editSearch.setAdapter(searchAdapter);
		// The picked name is set with filter false, so no suggestion lookup starts for it, then it
		// is searched.
		editSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = searchAdapter.getItem(position).getName();
				setTextSearch(name, false);
				doSearch(name);
			}
		});
		// Enter closes the suggestion list and searches with the event's type string.
		editSearch.setEventListener(new EventListener<KeyEvent>() {
			@Override
			public void onEvent(Event<KeyEvent> evt) {
				if (evt.getSource().getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					editSearch.dismissDropDown();
					doSearch(evt.getEventType());
				}
			}
		});

		// After re-creation the fragment manager restores MainFragment, so it is added only when
		// there is no saved state. The pending add is executed immediately.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.layout_main_content, new MainFragment()).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		// On a fresh start the pager may not exist yet, so the search key stays pending for
		// onResume or SearchFragment.
		readIntent(getIntent());
		startService(new Intent(this, NTFService.class));
		new LoadSettingsTask().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this intent; the pager already exists here, so a new
		// key is searched at once.
		setIntent(intent);
		readIntent(intent);
		openSearchKey();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openSearchKey();
	}

	/**
	 * A key from a notification opens the search page. SearchListeners are registered only once
	 * SearchFragment exists; on a fresh start SearchFragment searches getSetSearchKey itself when created.
	 */
	private void openSearchKey() {
		if (searchKeyPending && viewPagerMain != null) {
			// The flag is cleared first, so the onResume after onNewIntent does not run the same
			// search again.
			searchKeyPending = false;
			setCurrentItem(Utils.SearchFrag, false);
			setTextSearch(setSearchKey, false);
			doSearch(setSearchKey);
		}
	}

	/**
	 * Reads the extras NTFService puts on its notification's intent.
	 */
	private void readIntent(Intent intent) {
		// Passing this id to NTFService.addSentId records the notification as sent.
		String idLastSent = intent.getStringExtra("idLastSent");
		if (!TextUtils.isEmpty(idLastSent)) {
			NTFService.addSentId(idLastSent);
		}
		String keySearch = intent.getStringExtra("onSearchKey");
		if (!TextUtils.isEmpty(keySearch)) {
			setSearchKey = keySearch;
			searchKeyPending = true;
		}
		String openApp = intent.getStringExtra("openApp");
		if (!TextUtils.isEmpty(openApp)) {
			// The extra is used as an application id in a market link.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + openApp)));
		}
	}

	/**
	 * Picks the settings of the country, else the one marked default, else the first.
	 */
	static Settings chooseSettings(List<Settings> list, String country) {
		// Example: with "VN", then "US" marked default, country "us" matches "US" ignoring case;
		// country "" gets the default "US"; with no default, "VN" comes first and is returned.
		if (list == null || list.isEmpty()) {
			return null;
		}
		for (Settings settings : list) {
			if (settings.getCountry() != null && settings.getCountry().equalsIgnoreCase(country)) {
				return settings;
			}
		}
		for (Settings settings : list) {
			if (settings.isDefault()) {
				return settings;
			}
		}
		return list.get(0);
	}

	/**
	 * Fetches the country and the server settings, then points URLBuilder at the chosen server and
	 * caches its default ringtones for the home list.
	 */
	private class LoadSettingsTask extends AsyncTask<Void, Void, JsonSetting> {
		@Override
		protected JsonSetting doInBackground(Void... params) {
			try {
				// Stays empty when the country request fails, so chooseSettings falls back to the
				// default or first entry.
				String country = "";
				String countrySource = HttpRequest.sendGetServer(DataService.urlCountry);
				if (!TextUtils.isEmpty(countrySource)) {
					country = new JSONObject(countrySource).optString("country");
				}
				String source = HttpRequest.sendGetServer(DataService.urlServerInfo);
				if (TextUtils.isEmpty(source)) {
					// A null result makes onPostExecute do nothing, so URLBuilder and the cache
					// file are left as they were.
					return null;
				}
				JsonSetting jsonSetting = new Gson().fromJson(source, JsonSetting.getType());
				Settings settings = chooseSettings(jsonSetting.getServerInfo(), country);
				if (settings == null) {
					return null;
				}
				String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
				// A null android id is passed as an empty string.
				URLBuilder.newInstance(settings, Locale.getDefault().toString(), androidId == null ? "" : androidId);
				// A null ringtone list is written as an empty list, so the cache file always holds
				// a valid JSON array.
				List<Ringtone> ringtones = settings.getRingtones() == null ? new ArrayList<Ringtone>() : settings.getRingtones();
				Utils.writeFileCache(MainActivity.this, Utils.CACHE_FILE, new Gson().toJson(ringtones, Ringtone.getListType()));
				return jsonSetting;
			} catch (Exception e) {
				Utils.LOG(e, "LoadSettingsTask", "Exception");
				return null;
			}
		}

		@Override
		protected void onPostExecute(JsonSetting jsonSetting) {
			if (jsonSetting == null) {
				return;
			}
			// Cleared before the broadcast goes out. HomeListFragment's simple name goes into the
			// extra keyed keyNotGetBroadCast.
			Utils.defaultOnlineRingtones = null;
			Intent notifyHome = new Intent(Utils.UpdateListView);
			ArrayList<String> keyNotGetBroadCast = new ArrayList<String>();
			keyNotGetBroadCast.add(HomeListFragment.class.getSimpleName());
			notifyHome.putStringArrayListExtra(Utils.keyNotGetBroadCast, keyNotGetBroadCast);
			sendBroadcast(notifyHome);
			CommonInfo commonInfo = jsonSetting.getCommonInfo();
			if (commonInfo != null) {
				// Common info is optional; without it the stored value and the player flag stay
				// unchanged.
				AppPreferences.getInstance().putInteger("await_send", commonInfo.getAwaitSend());
				RingtonePlayer.getInstances().setSupportInter(commonInfo.isSupportInter());
			}
		}
	}

	/**************************************************** pager **********************************************************************/

	public void setViewPagerMain(ViewPager viewPagerMain) {
		this.viewPagerMain = viewPagerMain;
	}

	public ViewPager getViewPagerMain() {
		return viewPagerMain;
	}

	/**
	 * Moves the pager from code; isScroll is false while it does.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		// onPageSelected runs inside viewPagerMain.setCurrentItem and sees false; finally restores
		// true even if the call throws.
		scroll = false;
		try {
			viewPagerMain.setCurrentItem(item, smoothScroll);
		} finally {
			scroll = true;
		}
	}

	public boolean isScroll() {
		return scroll;
	}

	public int getLastItem() {
		return lastItem;
	}

	public int getCurrentListenerItem() {
		return currentItem;
	}

	public void setFragmentListener(String key, FragmentListener listener) {
		fragmentListeners.put(key, listener);
	}

	public void doFragmentListener(int index) {
		// lastItem must take the old value before currentItem is overwritten.
		lastItem = currentItem;
		currentItem = index;
		// Iterating over a copy lets a listener register or replace listeners during the call
		// without a ConcurrentModificationException.
		for (FragmentListener listener : new ArrayList<FragmentListener>(fragmentListeners.values())) {
			listener.onListener(index);
		}
	}

	public void setPutRingtoneListener(String key, PutRingtoneListener listener) {
		putRingtoneListeners.put(key, listener);
	}

	public void doPutRingtoneListener(Ringtone ringtone) {
		for (PutRingtoneListener listener : new ArrayList<PutRingtoneListener>(putRingtoneListeners.values())) {
			listener.onListener(ringtone);
		}
	}

	public void putListBundle(String key, Bundle bundle) {
		listBundle.put(key, bundle);
	}

	/**************************************************** search **********************************************************************/

	public void setSearchListener(String key, SearchListener listener) {
		searchListeners.put(key, listener);
	}

	private void doSearch(String keySearch) {
		// Only fragments that have registered receive the key, so a search before SearchFragment
		// exists reaches nobody.
		for (SearchListener listener : new ArrayList<SearchListener>(searchListeners.values())) {
			listener.doSearch(keySearch);
		}
	}

	/**
	 * Puts the text in the search box; filter says whether suggestions are looked up for it.
	 */
	public void setTextSearch(String text, boolean filter) {
		editSearch.setText(text, filter);
		// Moves the cursor to the end of the new text.
		editSearch.setSelection(editSearch.getText().length());
	}

	public String getSetSearchKey() {
		return setSearchKey;
	}

	/**************************************************** top bar **********************************************************************/

	public void setTextTitleTopBar(String title) {
		textTitleTopBar.setText(title);
	}

	/**
	 * The title and the search box share the bar: showing the title hides the box.
	 */
	public void setVisibilityTextTitleTopBar(int visibility) {
		textTitleTopBar.setVisibility(visibility);
		// Hiding the title does not show the search box again; only setVisibilityEditText does
		// that.
		if (visibility == View.VISIBLE) {
			editSearch.setVisibility(View.GONE);
		}
	}

	public void setVisibilityTextTitleTopBar(int visibility, String title) {
		setTextTitleTopBar(title);
		setVisibilityTextTitleTopBar(visibility);
	}

	public void setVisibilityViewTopBar(int visibility) {
		viewTopBar.setVisibility(visibility);
	}

	/**
	 * Showing the search box hides the title.
	 */
	public void setVisibilityEditText(int visibility) {
		editSearch.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			textTitleTopBar.setVisibility(View.GONE);
		}
	}

	public Typeface getFontMuaThu() {
		// Loaded from assets once and reused for every later call.
		if (fontMuaThu == null) {
			fontMuaThu = Typeface.createFromAsset(getAssets(), "fonts/MYRIADPRO-BOLDSEMICN_0.OTF");
		}
		return fontMuaThu;
	}
}
