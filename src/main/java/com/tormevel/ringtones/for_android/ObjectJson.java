/*
 * Holds the item list of a parsed server answer and builds the parameterized Type that Gson needs
 * to read it.
 */
package com.tormevel.ringtones.for_android;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer: {"data":[...]}.
 */
public class ObjectJson<T> {
	private List<T> data = new ArrayList<T>();

	public List<T> getData() {
		return data;
	}

	public static Type getType(Class<?> itemClass) {
		// For example, Ringtone.class yields ObjectJson<Ringtone>.
		return TypeToken.getParameterized(ObjectJson.class, itemClass).getType();
	}
}
