package com.quavotro.lib.voiceassistant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavotro.lib.voiceassistant";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.25";
  public static final int VERSION_CODE = 25;
}
