/*
 * Robolectric tests of the search page. They cover the trend keyword list, Enter searches that
 * show offline matches before server pages, paging on scroll until an empty page, dropping a stale
 * page, asking again after a failure, typed suggestions and the offline toast. openSearchPage
 * starts MainActivity and swipes to the search page before each test's own steps.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchTest extends AppTestBase {

	private MainActivity activity;
	private UITextView box;

	private void openSearchPage() {
		activity = startMain();
		activity.getViewPagerMain().setCurrentItem(Utils.SearchFrag);
		settle();
		box = (UITextView) activity.findViewById(R.id.edit_search);
	}

	private void tapName(ListView list, int position) {
		// Building the row through the adapter lets positions outside the laid-out area be tapped
		// too.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.ringtone_list_name).performClick();
		settle();
	}

	@Test
	public void keywordsListAndTappingOneSearchesIt() {
		openSearchPage();
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(View.GONE, title(activity).getVisibility());
		List<String> names = rowNames(searchList(activity));
		assertEquals(activity.getString(R.string.search_trends), names.get(0));
		assertTrue(names.containsAll(Arrays.asList("piano", "rock")));

		// Row 0 is the trends header, and tapping it must send no search request.
		tapName(searchList(activity), 0);
		assertEquals(0, requests("ringtones?").size());

		tapName(searchList(activity), names.indexOf("piano"));
		assertEquals("piano", box.getText().toString());
		assertEquals(Arrays.asList("Classic Piano", "Pop Piano"), rowNames(searchList(activity)));
	}

	@Test
	public void enterShowsOfflineMatchesThenServerPagesUntilAnEmptyPage() {
		openSearchPage();
		typeAndEnter(activity, "o");
		ListView list = searchList(activity);
		List<String> names = rowNames(list);
		// The list begins with the offline matches and goes on with the server's first page, 14
		// rows in all.
		assertEquals(Arrays.asList("Morning Bell", "Ocean Waves", "Morning Bell", "Ocean Waves", "Pop Star"), names.subList(0, 5));
		assertEquals(14, names.size());

		list.setSelection(names.size() - 1);
		settle();
		// Scrolling to the last row asks the server for the next page at offset 20.
		assertEquals(1, requests("ringtones?q=o&lang=en_US&offset=20").size());
		list.setSelection(0);
		settle();
		list.setSelection(names.size() - 1);
		settle();
		// That page came back empty, so scrolling to the end again sends no third request and the
		// row count stays at 14.
		assertEquals(2, requests("ringtones?").size());
		assertEquals(14, rowNames(list).size());

		// An empty Enter brings back the trends list.
		typeAndEnter(activity, "");
		assertEquals(activity.getString(R.string.search_trends), rowNames(list).get(0));
	}

	@Test
	public void aNewSearchDropsThePageOfTheSearchBefore() throws Exception {
		openSearchPage();
		box.setText("o", false);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Waits up to about ten seconds (500 × 20 ms) for the request for o to reach the server,
		// so its page is still in flight when the next search starts.
		for (int i = 0; i < 500 && requests("ringtones?q=o&").isEmpty(); i++) {
			Thread.sleep(20);
		}
		typeAndEnter(activity, "wave");
		// Only results for wave remain; the late page for o was dropped.
		assertEquals(Arrays.asList("Ocean Waves", "Ocean Waves", "Pop Waves"), rowNames(searchList(activity)));
	}

	@Test
	public void aSearchThatFailedAsksTheServerAgain() throws Exception {
		openSearchPage();
		URLBuilder live = URLBuilder.getInstance();
		// The API is pointed at an address the test expects to fail, so the first search for wave
		// shows only the offline match.
		URLBuilder.newInstance(new Settings("http://127.0.0.2:1/api/", "VN", live.getStorage()), Locale.getDefault().toString(), "");
		typeAndEnter(activity, "wave");
		assertEquals(Arrays.asList("Ocean Waves"), rowNames(searchList(activity)));
		// With the live builder restored, the failed search was not cached, so the same query goes
		// to the server again.
		setStatic("URLBuilder.instance", live);
		typeAndEnter(activity, "wave");
		assertEquals(Arrays.asList("Ocean Waves", "Ocean Waves", "Pop Waves"), rowNames(searchList(activity)));
	}

	@Test
	public void typingShowsSuggestionsOnceAndPickingOneSearchesIt() {
		openSearchPage();
		View loading = activity.findViewById(R.id.progress_search_loading);
		box.requestFocus();
		box.setText("po");
		// The loading spinner shows while the suggestion request is out and hides once suggestions
		// arrive.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(() -> box.getAdapter().getCount() > 0);
		assertEquals(View.GONE, loading.getVisibility());
		List<String> suggested = new ArrayList<>();
		for (int i = 0; i < box.getAdapter().getCount(); i++) {
			View item = box.getAdapter().getView(i, null, null);
			suggested.add(((TextView) item.findViewById(R.id.text_display)).getText().toString());
		}
		assertEquals(Arrays.asList("Pop Star", "Pop Dance", "Pop Morning", "Rock Pop Riff", "Pop Piano"), suggested);

		// Setting the same text again does not repeat the request, so the server has seen one
		// suggestion call.
		box.setText("po");
		settle();
		assertEquals(1, requests("suggestion?").size());

		// Position 2 is Pop Morning; picking it puts the name in the box and runs a search for it.
		box.getOnItemClickListener().onItemClick(null, null, 2, 2);
		settle();
		assertEquals("Pop Morning", box.getText().toString());
		assertEquals(Arrays.asList("Pop Morning"), rowNames(searchList(activity)));
	}

	@Test
	public void searchOfflineShowsDisconnectedToast() {
		openSearchPage();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the search shows the disconnected toast but still lists the
		// offline match.
		shadowOf(manager).setActiveNetworkInfo(null);
		typeAndEnter(activity, "sun");
		assertEquals(activity.getString(R.string.internet_disconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Sunrise"), rowNames(searchList(activity)));
	}
}
