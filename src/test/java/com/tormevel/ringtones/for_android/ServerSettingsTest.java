/*
 * Tests how MainActivity picks server settings at start. The country's entry switches the API
 * domain and puts its ringtones first on the home list, and a failed fetch keeps the default
 * domain. chooseSettings prefers a country match, then an entry still marked default, then the
 * first entry.
 */
package com.tormevel.ringtones.for_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ServerSettingsTest extends AppTestBase {

	@Test
	public void startLoadsTheCountrysSettingsAndShowsItsRingtonesFirst() {
		MainActivity activity = startMain();

		assertEquals(server.base() + "rest/", URLBuilder.getInstance().getDomain());
		assertEquals(Arrays.asList("Pop Star", "Rock Anthem", "Sunrise", "Morning Bell", "Digital Beep", "Ocean Waves"),
				homeNames(activity));
		// await_send comes only from the fetched settings, and -1 is the value the test treats as
		// absent.
		assertEquals(30, AppPreferences.getInstance().getInteger("await_send", -1));
	}

	@Test
	public void failedSettingsFetchLeavesTheDefaults() {
		DataService.urlServerInfo = server.base() + "missing.json";
		MainActivity activity = startMain();

		assertEquals(server.base() + "api/", URLBuilder.getInstance().getDomain());
		assertEquals(Arrays.asList("Sunrise", "Morning Bell", "Digital Beep", "Ocean Waves"), homeNames(activity));
		assertEquals(-1, AppPreferences.getInstance().getInteger("await_send", -1));
	}

	@Test
	public void settingsAreChosenByCountryElseDefaultElseFirst() {
		// A new Settings counts as default until setDefault(false) is called, which is why us is
		// picked for JP.
		Settings vn = new Settings("vn/", "VN", "s/");
		vn.setDefault(false);
		Settings us = new Settings("us/", "US", "s/");
		Settings fr = new Settings("fr/", "FR", "s/");
		fr.setDefault(false);
		List<Settings> list = Arrays.asList(vn, us, fr);

		assertSame(fr, MainActivity.chooseSettings(list, "FR"));
		assertSame(us, MainActivity.chooseSettings(list, "JP"));
		us.setDefault(false);
		assertSame(vn, MainActivity.chooseSettings(list, "JP"));
		// An empty list yields null.
		assertNull(MainActivity.chooseSettings(Arrays.<Settings>asList(), "VN"));
	}
}
