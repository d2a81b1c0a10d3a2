package com.torveno.mymemory;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
