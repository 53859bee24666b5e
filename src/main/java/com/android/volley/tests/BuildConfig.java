package com.android.volley.tests;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
