/*
 * Robolectric tests of the notification round that NTFService.createNotification runs. They check
 * which notify from the server replacement it posts, at which local hours it posts at all, how the
 * list of sent ids is kept, what a tap does in MainActivity, and which broadcasts start the
 * service. The local hour is forced by replacing the JVM default time zone, and restoreTimeZone
 * puts the saved zone back after each test.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tormevel.ringtones.for_android.service.NTFService;
import com.tormevel.ringtones.for_android.service.STSVManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NotificationTest extends AppTestBase {
	/**
	 * Captured when JUnit creates the instance for a test, before that test changes the default
	 * zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/** Sets the default time zone so that the local time is now hour:30. */
	private static void localHour(int hour) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The offset is the wanted local minutes minus the current UTC minutes. At 14:10 UTC, hour
		// 10 gives 630 - 850 = -220 minutes, a zone of UTC-3:40 where it is now 10:30. The half
		// hour keeps the time away from the hour's edges.
		int minutes = hour * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
		TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "test"));
	}

	/** The notifications one round at that local hour posts. */
	private List<Notification> post(int hour) {
		localHour(hour);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first keeps earlier rounds' notifications out of the list this round returns.
		manager.cancelAll();
		// The service is only created, not started through an intent; createNotification is called
		// directly to run one round.
		Robolectric.buildIntentService(NTFService.class).create().get().createNotification();
		return shadowOf(manager).getAllNotifications();
	}

	private static Intent tapIntent(Notification notification) {
		// The saved intent is the one the content PendingIntent would launch when the notification
		// is tapped.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void postsTheFirstNotifyNotYetSentAndLeavesOutThoseShownToday() {
		List<Notification> posted = post(10);
		assertEquals(1, posted.size());
		Notification first = posted.get(0);
		assertEquals("New on Ringtones for Android: pop ringtones", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fresh pop ringtones to try today.", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = tapIntent(first);
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("pop", tap.getStringExtra("onSearchKey"));
		// An empty openApp means the tap only searches; the second notify instead carries a
		// package name and an empty search key.
		assertEquals("", tap.getStringExtra("openApp"));
		assertEquals("101", tap.getStringExtra("idLastSent"));

		Intent second = tapIntent(post(10).get(0));
		assertEquals("com.example.sounds", second.getStringExtra("openApp"));
		assertEquals("", second.getStringExtra("onSearchKey"));
		// Index 1 is the second round's request, which reports the id the first round posted as
		// already sent.
		assertTrue(requests("notifies?").get(1).contains("sentid=101&"));
		// A third round posts nothing, since every notify offered has been shown today.
		assertEquals(0, post(10).size());
	}

	@Test
	public void anOlderLastIdIsDroppedAndNothingIsPostedOutsideSevenToTwentyTwo() throws Exception {
		// The stored last id is older than today, so it is dropped and notify 101 is offered
		// again.
		setStatic("service.NTFService.idLastSent", "01012000;101");
		assertEquals("101", tapIntent(post(7).get(0)).getStringExtra("idLastSent"));
		assertEquals("102", tapIntent(post(22).get(0)).getStringExtra("idLastSent"));
		// Hours 7 and 22 both post. Hours 6 and 23 post nothing and do not ask the server either,
		// since only two notifies requests were made.
		assertEquals(0, post(6).size());
		assertEquals(0, post(23).size());
		assertEquals(2, requests("notifies?").size());
	}

	@Test
	public void lateEveningResetsASentListOfMoreThanTenIds() {
		AppPreferences preferences = AppPreferences.getInstance();
		HashSet<String> ten = new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
		// Ten ids is not more than ten, so the late round at hour 23 leaves the set as it is.
		preferences.putStringSet("idSentList", ten);
		post(23);
		assertEquals(ten, preferences.getStringSet("idSentList"));
		// An eleventh id crosses the limit, and the next late round replaces the whole set with
		// the single id 1000.
		NTFService.addSentId("11");
		post(23);
		assertEquals(new HashSet<>(Arrays.asList("1000")), preferences.getStringSet("idSentList"));
	}

	@Test
	public void tapOpensSearchRecordsTheIdAndOpensTheStoreOnStartAndWhileRunning() {
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("onSearchKey", "pop").putExtra("idLastSent", "101").putExtra("openApp", "");
		// Used as the launch intent, the tap opens the search page with the key typed and
		// searched, and records id 101 as sent.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
		MainActivity activity = controller.get();
		settle();
		assertEquals(1, activity.getViewPagerMain().getCurrentItem());
		UITextView box = (UITextView) activity.findViewById(R.id.edit_search);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("pop", box.getText().toString());
		assertEquals(Arrays.asList("Pop Star", "Pop Dance", "Pop Morning", "Rock Pop Riff", "Pop Piano", "Pop Bells", "Pop Waves"),
				rowNames(searchList(activity)));
		assertTrue(AppPreferences.getInstance().getStringSet("idSentList").contains("101"));
		// With 101 recorded, the next round moves on to 102.
		assertEquals("102", tapIntent(post(10).get(0)).getStringExtra("idLastSent"));

		activity.getViewPagerMain().setCurrentItem(0);
		// While the activity runs, the tap arrives through onNewIntent. It moves from home back to
		// search, runs the new search and opens the store page for the package.
		controller.newIntent(new Intent(activity, MainActivity.class)
				.putExtra("onSearchKey", "rock").putExtra("openApp", "com.example.sounds").putExtra("idLastSent", "102"));
		settle();
		assertEquals(1, activity.getViewPagerMain().getCurrentItem());
		assertEquals("rock", box.getText().toString());
		assertEquals(Arrays.asList("Rock Anthem", "Rock Pop Riff"), rowNames(searchList(activity)));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.sounds", store.getDataString());
		assertTrue(AppPreferences.getInstance().getStringSet("idSentList").contains("102"));
	}

	@Test
	public void bootBroadcastsAndMainActivityStartTheNotificationService() {
		Application app = RuntimeEnvironment.getApplication();
		// Both boot actions must start NTFService.
		for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
			app.sendBroadcast(new Intent(action));
			settle();
			assertEquals(NTFService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
		// The screen-on action is delivered straight to a receiver instance and starts nothing.
		new STSVManager().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedService());

		startMain();
		assertEquals(NTFService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
