package com.tormevel.ringtones.for_android;

/**
 * A notification the server sends; objectId says what a tap opens ("keysearch:..." or "moreapp:...").
 */
public class Notify {
	private String id;
	private String name;
	private String description;
	private String objectId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getObjectId() {
		return objectId;
	}
}
