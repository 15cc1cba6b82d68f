/*
 * Robolectric tests of the ringtone detail page inside MainActivity's view pager. They cover
 * opening it from a list row's button, playing and pausing from its large icon, and leaving it by
 * the back icon or by swiping to the search page. AppTestBase starts the activity against the
 * server replacement, and settle lets background work finish after each step.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;

public class DetailTest extends AppTestBase {

	private MainActivity activity;
	private ViewPager pager;

	@Test
	public void rowButtonOpensDetailWhoseBigIconPlaysAndBackReturnsHome() {
		activity = startMain();
		pager = activity.getViewPagerMain();
		openDetail(homeList(activity), 2);
		// Page index 2 is the detail page, and row 2 of the home list is Sunrise once the country
		// settings have put their ringtones first.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Sunrise", title(activity).getText().toString());
		assertEquals(View.VISIBLE, title(activity).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_download).getVisibility());

		View big = activity.findViewById(R.id.icon_playing_status);
		big.performClick();
		settle();
		// One progress tick after settle lets the started playback show in the player state before
		// it is checked.
		tick();
		assertTrue(RingtonePlayer.getInstances().isPlayerPlaying());
		assertLastPlayed(server.base() + "storage/pop/sunrise.mp3");
		assertEquals(R.drawable.icon_playing_big, imageOf(big));
		// A second click on the same icon pauses rather than stops, so the icon switches to the
		// big pause image.
		big.performClick();
		assertFalse(RingtonePlayer.getInstances().isPlayerPlaying());
		assertEquals(R.drawable.icon_pause_big, imageOf(big));

		activity.findViewById(R.id.icon_back_status).performClick();
		settle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(activity.getString(R.string.app_name), title(activity).getText().toString());
	}

	@Test
	public void swipeFromDetailToSearchGoesHomeOnlyWhenDetailCameFromHome() {
		activity = startMain();
		pager = activity.getViewPagerMain();
		openDetail(homeList(activity), 0);
		// The detail was opened from home, so a swipe toward search is turned back to page 0.
		pager.setCurrentItem(Utils.SearchFrag);
		settle();
		assertEquals(0, pager.getCurrentItem());

		pager.setCurrentItem(Utils.SearchFrag);
		settle();
		typeAndEnter(activity, "rock");
		openDetail(searchList(activity), 0);
		assertEquals("Rock Anthem", title(activity).getText().toString());
		// This detail came from search, so the same swipe stays on the search page at index 1.
		pager.setCurrentItem(Utils.SearchFrag);
		settle();
		assertEquals(1, pager.getCurrentItem());

		openDetail(searchList(activity), 1);
		// Back from a detail opened from search returns to search, not to home.
		activity.findViewById(R.id.icon_back_status).performClick();
		settle();
		assertEquals(1, pager.getCurrentItem());
	}
}
