package com.tormevel.ringtones.for_android;

/**
 * Callback for an Event whose source has type T.
 */
public interface	EventListener<T> { 
	public void onEvent(Event<T> evt);
}
