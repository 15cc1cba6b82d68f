package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.MemoryProvider;
import stubs.RingtoneServer;

/**
 * Starts the server replacement, points the app at it, and resets the app's static state, which
 * lives on between tests in one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static RingtoneServer server;
	protected MemoryProvider contacts;
	protected MemoryProvider media;
	/** The sources the host's media player was handed, in order. */
	protected final List<DataSource> played = new ArrayList<>();
	private int requestsBefore;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RingtoneServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		for (String name : new String[]{"RingtonePlayer.instances", "URLBuilder.instance", "AppPreferences.instance",
				"Utils.listDownloads", "Utils.defaultOnlineRingtones", "Utils.defaultOfflineRingtones"}) {
			setStatic(name, null);
		}
		setStatic("service.NTFService.idLastSent", "");
		HttpRequest.cleanCache();
		requestsBefore = server.requests().size();
		HomeListFragment.currentScrollIndex = 0;
		SearchFragment.currentScrollIndex = 0;
		DataService.urlCountry = server.base() + "country";
		DataService.urlServerInfo = server.base() + "settings.json";
		URLBuilder.DEFAULT_DOMAIN = server.base() + "api/";
		URLBuilder.DEFAULT_STORAGE = server.base() + "storage/";
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(4000, 10);
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contacts = Robolectric.setupContentProvider(MemoryProvider.class, ContactsContract.AUTHORITY);
		media = Robolectric.setupContentProvider(MemoryProvider.class, "media");
	}

	/** This test's requests to the server replacement for the call, e.g. "ringtones?q=o". */
	protected List<String> requests(String call) {
		List<String> found = new ArrayList<>();
		for (String request : server.requests().subList(requestsBefore, server.requests().size())) {
			if (request.contains("/" + call)) {
				found.add(request);
			}
		}
		return found;
	}

	protected static void setStatic(String name, Object value) throws Exception {
		int dot = name.lastIndexOf('.');
		Field field = Class.forName("com.tormevel.ringtones.for_android." + name.substring(0, dot))
				.getDeclaredField(name.substring(dot + 1));
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Starts MainActivity as Android does and lets its start-up work finish. */
	protected MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/**
	 * Runs the main looper until no AsyncTask is left running or queued, three checks in a row (a
	 * task handed to a starting thread is not yet counted).
	 */
	protected static void settle() {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = {0};
		waitFor(() -> (quiet[0] = executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 3);
	}

	/** Lets the main looper and the background work run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected void assertLastPlayed(String url) {
		assertEquals(DataSource.toDataSource(url), played.get(played.size() - 1));
	}

	/** Taps the row's button, which opens the detail page. */
	protected static void openDetail(ListView list, int position) {
		list.getChildAt(position).findViewById(R.id.btn_click).performClick();
		settle();
	}

	/** Types the text in the search box and presses Enter. */
	protected static void typeAndEnter(MainActivity activity, String text) {
		UITextView box = (UITextView) activity.findViewById(R.id.edit_search);
		box.setText(text, false);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
	}

	/** Lets the player's progress ticker run once. */
	protected static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	protected static int imageOf(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	protected static ListView homeList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listview_ringtone);
	}

	protected static ListView searchList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.listsearch_ringtone);
	}

	/** The names the list's rows show, laid out as the list would. */
	protected static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<>();
		if (list == null || list.getAdapter() == null) {
			return names;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.ringtone_list_name)).getText().toString());
		}
		return names;
	}

	protected static List<String> homeNames(MainActivity activity) {
		return rowNames(homeList(activity));
	}

	protected static TextView title(MainActivity activity) {
		return (TextView) activity.findViewById(R.id.text_title_top_bar);
	}
}
