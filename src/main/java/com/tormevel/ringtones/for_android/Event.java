/*
 * Pairs an event type string with the object it concerns. It is immutable after construction and
 * delivered to EventListener.onEvent.
 */
package com.tormevel.ringtones.for_android;

public class Event<T> { 
	
	private String eventType;
	private T source;
	
	public Event(String eventType, T source) {
		this.eventType = eventType;
		this.source = source;
	}

	public String getEventType() {
		return eventType;
	}

	public T getSource() {
		return source;
	}
	
	
}
