package com.tormevel.ringtones.for_android;

import android.view.View;

/**
 * set listenner for all controll of Layout loaded by data. 
 *
 */
public interface LoadViewListener {
	/**
	 * Called for each row view after it is bound. The view's tag holds the row's holder.
	 */
	public void setListener(View view);
}
