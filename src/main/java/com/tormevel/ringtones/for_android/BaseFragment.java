package com.tormevel.ringtones.for_android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the pages: gives them their host activity, typed, and a Context.
 */
public class BaseFragment<T extends FragmentActivity> extends Fragment {

	protected final String TAG = getClass().getName();

	@SuppressWarnings("unchecked")
	public T getMainActivity() {
		return (T) getActivity();
	}

	public Context getContext() {
		return getActivity();
	}
}
