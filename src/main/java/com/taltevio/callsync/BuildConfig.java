package com.taltevio.callsync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taltevio.callsync";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.1.0";
  public static final String DEFAULT_BASE_URL = "https://crm.example";
}
