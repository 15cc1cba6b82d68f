package com.tormevel.ringtones.for_android;

/**
 * Callback that receives the ringtone handed to the detail page.
 */
public interface PRL {
	public void onListener(Ringtone ringtone);
}
