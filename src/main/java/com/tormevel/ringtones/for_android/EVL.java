package com.tormevel.ringtones.for_android;

/**
 * Callback for EV events whose source has type T.
 */
public interface	EVL<T> { 
	public void onEvent(EV<T> evt);
}
