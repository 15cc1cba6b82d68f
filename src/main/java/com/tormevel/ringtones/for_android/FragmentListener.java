package com.tormevel.ringtones.for_android;

/**
 * Callbacks keyed by fragment index; the detail screen reacts only to 2.
 */
public interface FragmentListener {

	/**
	 * Called with a fragment index.
	 * @param index the fragment index
	 */
	public void onListener(Integer index);
}
