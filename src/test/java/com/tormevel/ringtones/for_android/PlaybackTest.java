/*
 * Robolectric tests of ringtone preview playback from the home list through the shared
 * RingtonePlayer. They cover play, pause, resume and switching rows, pausing on phone call states,
 * the interstitial ad after every sixth play, and falling back to the storage URL when a local
 * file is missing. Every tap goes through the row name and is followed by settle and one progress
 * tick.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;

public class PlaybackTest extends AppTestBase {

	private MainActivity activity;
	private ListView list;

	private View row(int position) {
		// getChildAt counts laid-out rows, so the index matches the list position only while the
		// list is scrolled to the top.
		return list.getChildAt(position);
	}

	private void tap(int position) {
		row(position).findViewById(R.id.ringtone_list_name).performClick();
		settle();
		tick();
	}

	private int shownAds() {
		return MainApplication.get().getInterstitialAd().getShownCount();
	}

	@Test
	public void tappingARowPlaysPausesResumesAndAnotherRowStopsIt() {
		activity = startMain();
		list = homeList(activity);
		View icon = row(0).findViewById(R.id.icon_list_ringtone_status);
		ProgressBar bar = (ProgressBar) row(0).findViewById(R.id.progressBarTimeRingDetail);

		tap(0);
		assertLastPlayed(server.base() + "storage/pop/pop_star.mp3");
		assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
		assertEquals(R.drawable.icon_playing, imageOf(icon));
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The maximum is in seconds: the media info that AppTestBase sets up reports 4000 ms.
		assertEquals(4, bar.getMax());
		tick();
		tick();
		assertTrue(bar.getProgress() >= 1);

		tap(0);
		assertFalse(RingtonePlayer.getInstances().isPlayerPlaying());
		assertEquals(R.drawable.icon_pause, imageOf(icon));
		tap(0);
		assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
		assertEquals(R.drawable.icon_playing, imageOf(icon));

		tap(2);
		assertEquals(R.drawable.icon_normal, imageOf(icon));
		assertEquals(R.drawable.icon_playing, imageOf(row(2).findViewById(R.id.icon_list_ringtone_status)));
		assertLastPlayed(server.base() + "storage/pop/sunrise.mp3");

		// Leaving the home page stops playback and resets the player's position to -1.
		activity.getViewPagerMain().setCurrentItem(Utils.SearchFrag);
		settle();
		assertFalse(RingtonePlayer.getInstances().isPlayerPlaying());
		assertEquals(-1, RingtonePlayer.getInstances().getPos());
	}

	@Test
	public void ringingOrAnsweredCallPausesThePreview() {
		activity = startMain();
		list = homeList(activity);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[]{TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			tap(1);
			assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
			// Ringing and off-hook each pause the preview and show the pause icon. After going
			// idle, tapping row 0 moves playback off row 1 so the next state starts fresh.
			shadowOf(telephony).setCallState(state, "5550100");
			settle();
			assertFalse(RingtonePlayer.getInstances().isPlayerPlaying());
			assertEquals(R.drawable.icon_pause, imageOf(row(1).findViewById(R.id.icon_list_ringtone_status)));
			shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
			tap(0);
		}
	}

	@Test
	public void sixthSuccessfulPlayShowsTheInterstitialAndTheCountRestarts() {
		activity = startMain();
		list = homeList(activity);
		for (int play = 1; play <= 12; play++) {
			// Alternating rows 0 and 1 makes each tap a new play. play / 6 is 0 for plays 1 to 5,
			// 1 for plays 6 to 11 and 2 at play 12.
			tap(play % 2);
			assertEquals(play / 6, shownAds());
		}
	}

	@Test
	public void missingLocalFileFallsBackToTheStorageUrl() {
		activity = startMain();
		// The file path does not exist, so play uses the storage URL built from the ringtone's
		// path and clears its file field to "".
		Ringtone ringtone = Ringtone.newRingtone("40", "Lost", "pop/sunrise.mp3").file("/nowhere/lost.mp3");
		RingtonePlayer.getInstances().setCurrentPos(40);
		RingtonePlayer.getInstances().play(ringtone, activity, null, null);
		settle();
		assertLastPlayed(server.base() + "storage/pop/sunrise.mp3");
		assertEquals("", ringtone.getFile());
		assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
	}
}
