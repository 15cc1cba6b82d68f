package com.tormevel.ringtones.for_android;

/**
 * Callback that receives the ringtone handed to the detail page.
 */
public interface PutRingtoneListener {
	public void onListener(Ringtone ringtone);
}
