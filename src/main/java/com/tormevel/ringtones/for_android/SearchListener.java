/*
 * Receives a search key to run; SearchFragment implements it and registers it with its activity.
 */
package com.tormevel.ringtones.for_android;

public interface SearchListener {
    public void doSearch(String keySearch);
}
