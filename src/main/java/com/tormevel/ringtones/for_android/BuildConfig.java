package com.tormevel.ringtones.for_android;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
