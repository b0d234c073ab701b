package com.welredor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.welredor.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionRhino";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.4.4";
  public static final String BASE_URL = "https://api.welredor.com/v2.0/";
  public static final String CDN_BASE_URL = "https://cdn.welredor.com/";
  public static final Boolean ENABLE_METRIC_DATETIME = false;
  public static final int SDK_VERSION = 24;
  public static final int DEFAULT_LOG_LEVEL = 5;
  public static final String FLAVOR_server = "production";
  public static final String FLAVOR_engine = "rhino";
}
