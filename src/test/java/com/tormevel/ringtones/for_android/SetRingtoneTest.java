/*
 * Drives the ringtone detail screen through its actions and checks what each leaves behind: the
 * toast, the copied file, the media store flags, the system default Uri, the server's request log
 * and the interstitial ad's show count. Covered cases are the call, notification and alarm
 * buttons, the contact chooser, downloading, the offline and missing-file failures, and the
 * pruning of the stored download list. openDetail starts MainActivity only on its first call and
 * keeps it in the activity field for the helpers that click and read.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import com.tormevel.ringtones.for_android.views.ChooseContactActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SetRingtoneTest extends AppTestBase {

	/**
	 * Null at the start of each test, since JUnit makes a new test instance per test method; set
	 * by the first openDetail call.
	 */
	private MainActivity activity;

	private void openDetail(int position) {
		activity = activity == null ? startMain() : activity;
		openDetail(homeList(activity), position);
	}

	private String clickAndWaitForToast(int viewId) {
		// Without the reset, a toast from an earlier click would end the wait at once and its text
		// would be returned instead.
		ShadowToast.reset();
		activity.findViewById(viewId).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The media store's row for the file: its flags is_ringtone, is_notification, is_alarm. */
	private String flagsOf(File file) {
		Cursor row = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{"is_ringtone", "is_notification", "is_alarm"}, "_data=?", new String[]{file.getPath()}, null);
		// Exactly one row must match the path, so a file registered twice or not at all fails here
		// instead of yielding another row's flags.
		assertEquals(1, row.getCount());
		row.moveToFirst();
		// Joined in column order, e.g. a ringtone-only file gives "true,false,false".
		String flags = row.getString(0) + "," + row.getString(1) + "," + row.getString(2);
		row.close();
		return flags;
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmCopiesRegistersAndMakesItTheDefault() {
		File storage = Environment.getExternalStorageDirectory();
		// Each case holds the view to click, the RingtoneManager type, the expected copy path
		// under external storage, the expected is_ringtone,is_notification,is_alarm flags and the
		// success toast's string id.
		Object[][] cases = {
				{R.id.icon_set_call, RingtoneManager.TYPE_RINGTONE, "Ringtones/ring_pop_star.mp3", "true,false,false", R.string.default_ringtone_success},
				{R.id.text_set_sms, RingtoneManager.TYPE_NOTIFICATION, "notifications/ntf_pop_star.mp3", "false,true,false", R.string.default_notification_success},
				{R.id.icon_set_alarm, RingtoneManager.TYPE_ALARM, "alarms/alm_pop_star.mp3", "false,false,true", R.string.default_alarm_success}};
		openDetail(0);
		for (int i = 0; i < cases.length; i++) {
			assertEquals(activity.getString((Integer) cases[i][4]), clickAndWaitForToast((Integer) cases[i][0]));
			File copied = new File(storage, (String) cases[i][2]);
			assertEquals(1152, copied.length());
			assertEquals(cases[i][3], flagsOf(copied));
			Uri system = RingtoneManager.getActualDefaultRingtoneUri(activity, (Integer) cases[i][1]);
			// The new default Uri must point at a media store row whose mime type reads audio/mp3.
			assertEquals("audio/mp3", activity.getContentResolver().getType(system));
			// Both counts are cumulative across the loop, e.g. three requests for download 11 and
			// three ad shows after the third case, so each action sends one request and shows one
			// ad.
			assertEquals(i + 1, requests("download/11?").size());
			assertEquals(i + 1, MainApplication.get().getInterstitialAd().getShownCount());
		}
	}

	@Test
	public void setForAContactOpensTheChooserWhichSetsThePickedContactsRingtone() {
		ContentValues ann = new ContentValues();
		ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
		ContentValues bob = new ContentValues();
		bob.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
		// Bob is inserted before Ann, yet the chooser's first item, which the click below picks,
		// is expected to be Ann.
		contacts.insert(ContactsContract.Contacts.CONTENT_URI, bob);
		contacts.insert(ContactsContract.Contacts.CONTENT_URI, ann);
		openDetail(2);
		activity.findViewById(R.id.text_set_contact).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_EDIT, chooser.getAction());
		assertEquals(ChooseContactActivity.class.getName(), chooser.getComponent().getClassName());
		// The file is copied to Ringtones and flagged as a ringtone before any contact is picked.
		assertEquals("true,false,false", flagsOf(new File(Environment.getExternalStorageDirectory(), "Ringtones/cont_sunrise.mp3")));

		ActivityController<ChooseContactActivity> controller = Robolectric.buildActivity(ChooseContactActivity.class, chooser).setup();
		ListView list = controller.get().getListView();
		assertEquals(2, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Cursor annRow = contacts.query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null);
		// Reads the last row, expected to be Ann, and checks that her custom ringtone equals the
		// chooser intent's data Uri.
		annRow.moveToLast();
		assertEquals("Ann", annRow.getString(0));
		assertEquals(chooser.getData().toString(), annRow.getString(1));
		annRow.close();
		assertEquals(activity.getString(R.string.default_contact_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());

		// A chooser started with no data Uri shows the contact error toast and finishes.
		ChooseContactActivity noUri = Robolectric.buildActivity(ChooseContactActivity.class, new Intent()).setup().get();
		assertEquals(activity.getString(R.string.default_contact_error), ShadowToast.getTextOfLatestToast());
		assertTrue(noUri.isFinishing());
	}

	@Test
	public void downloadCopiesToTheDownloadFolderListsItFirstAndPlaysTheLocalFile() {
		openDetail(5);
		assertEquals("Ocean Waves", title(activity).getText().toString());
		assertEquals(activity.getString(R.string.download_success), clickAndWaitForToast(R.id.text_download));
		File file = new File(Environment.getExternalStorageDirectory(), "Download/down_ocean_waves.mp3");
		assertEquals("true,false,false", flagsOf(file));
		assertEquals(Arrays.asList("Ocean Waves", "Pop Star", "Rock Anthem", "Sunrise", "Morning Bell", "Digital Beep"),
				homeNames(activity));

		activity.findViewById(R.id.icon_back_status).performClick();
		settle();
		// Position 0 is now the downloaded Ocean Waves, whose download controls must be hidden and
		// whose play button must play the local copy.
		openDetail(0);
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.icon_download).getVisibility());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.text_download).getVisibility());
		activity.findViewById(R.id.icon_playing_status).performClick();
		settle();
		assertLastPlayed(file.getPath());
		assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
	}

	@Test
	public void onlineRingtoneWhileOfflineShowsDisconnectedAndCopiesNothing() {
		openDetail(0);
		// A null active network means no connection, so the alarm action must stop with the
		// disconnected toast before copying.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(activity.getString(R.string.internet_disconnected), clickAndWaitForToast(R.id.icon_set_alarm));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "alarms/alm_pop_star.mp3").exists());
	}

	@Test
	public void failedCopyShowsTheErrorToast() throws Exception {
		File file = File.createTempFile("down_", ".mp3");
		// Its file exists when the list is built, so it opens at position 0; deleting the file
		// afterwards makes the alarm copy fail and leaves the alarm default unset.
		Ringtone broken = Ringtone.newRingtone("60", "Broken", "rock/broken.mp3").online(false).file(file.getPath()).setIndex(1);
		AppPreferences.getInstance().putStringSet("cached_data_down", Collections.singleton(broken.toString()));
		openDetail(0);
		assertTrue(file.delete());
		assertEquals(activity.getString(R.string.default_alarm_error), clickAndWaitForToast(R.id.text_set_alarm));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadedListDropsEntriesWhoseFileIsGoneAndNumbersTheRest() throws Exception {
		String kept = File.createTempFile("down_", ".mp3").getPath();
		// Stored indexes are 4, 7 and 9, and the Gone entry's file does not exist.
		List<Ringtone> stored = Arrays.asList(
				Ringtone.newRingtone("1", "First", "a/first.mp3").online(false).file(kept).setIndex(4),
				Ringtone.newRingtone("2", "Gone", "a/gone.mp3").online(false).file(kept + ".gone").setIndex(7),
				Ringtone.newRingtone("3", "Last", "a/last.mp3").online(false).file(kept).setIndex(9));
		HashSet<String> set = new HashSet<>();
		for (Ringtone r : stored) {
			set.add(r.toString());
		}
		AppPreferences.getInstance().putStringSet("cached_data_down", set);
		List<Ringtone> downloaded = Utils.dataDownloaded();
		// Traced: Gone is dropped, the rest run from highest stored index (Last, 9) down and are
		// renumbered, so Last gets 2 and First 1, and the stored set keeps two entries.
		assertEquals("Last", downloaded.get(0).getName());
		assertEquals(Integer.valueOf(2), downloaded.get(0).getIndex());
		assertEquals("First", downloaded.get(1).getName());
		assertEquals(Integer.valueOf(1), downloaded.get(1).getIndex());
		assertEquals(2, AppPreferences.getInstance().getStringSet("cached_data_down").size());
	}
}
