package com.tormevel.ringtones.for_android;

import org.junit.Test;

/**
 * The start example (README): starts the server replacement, launches MainActivity as Android
 * does, waits for the settings and the lists, and prints what the home page shows.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		MainActivity activity = startMain();
		System.out.println("Top bar: " + title(activity).getText());
		System.out.println("Home list:");
		for (String name : homeNames(activity)) {
			System.out.println("  " + name);
		}
	}
}
