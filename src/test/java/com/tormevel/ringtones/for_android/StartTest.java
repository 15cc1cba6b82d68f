/*
 * Checks MainActivity's first screen: the pager's starting page, the indicator, the visible title
 * and ad areas, and a home list built from stored downloads whose files exist followed by the
 * bundled ringtones.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPageIndicator;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class StartTest extends AppTestBase {

	@Test
	public void homePageShowsPagerIndicatorAndTitle() {
		MainActivity activity = startMain();
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		IconPageIndicator indicator = (IconPageIndicator) activity.findViewById(R.id.iconIndicator);
		// Expects three icons in the indicator's row.
		assertEquals(3, ((ViewGroup) indicator.getChildAt(0)).getChildCount());
		assertEquals(View.VISIBLE, title(activity).getVisibility());
		assertEquals(activity.getString(R.string.app_name), title(activity).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ads).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search_ads).getVisibility());
	}

	@Test
	public void homeListShowsDownloadsWhoseFileExistsThenBundledRingtones() throws Exception {
		// With the server-info URL empty, the expected list below holds only the stored download
		// and bundled names, no server ringtones.
		DataService.urlServerInfo = "";
		File file = File.createTempFile("down_", ".mp3");
		Ringtone kept = Ringtone.newRingtone("30", "My Download", "pop/mine.mp3").online(false).file(file.getPath()).setIndex(1);
		Ringtone gone = Ringtone.newRingtone("31", "Gone", "pop/gone.mp3").online(false).file(file.getPath() + ".gone").setIndex(2);
		// Two download records: one whose file exists and one whose file is missing.
		AppPreferences.getInstance().putStringSet("cached_data_down", new HashSet<>(Arrays.asList(kept.toString(), gone.toString())));

		MainActivity activity = startMain();

		assertEquals(Arrays.asList("My Download", "Sunrise", "Morning Bell", "Digital Beep", "Ocean Waves"), homeNames(activity));
		// The record with the missing file is left out of the list and removed from the stored
		// set.
		assertEquals(1, AppPreferences.getInstance().getStringSet("cached_data_down").size());
	}
}
