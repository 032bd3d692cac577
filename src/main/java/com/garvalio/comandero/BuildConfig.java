package com.garvalio.comandero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.garvalio.comandero";
  public static final String BUILD_TYPE = "debug";
  public static final String GIT_COMMIT = "8302e7e";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "2.1";
}
