/*
 * Defines a URL source: subclasses supply url(), and toString returns that same value.
 */
package com.tormevel.ringtones.for_android;

public abstract class AbstractURL{
	public abstract String url();

	@Override
	public String toString() {
		return url();
	}

}
