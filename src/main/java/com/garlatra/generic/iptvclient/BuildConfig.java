package com.garlatra.generic.iptvclient;

@SuppressWarnings("WeakerAccess")
public final class BuildConfig {
  public static final String VERSION_NAME = "1.0.4";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 17;
  public static final String FLAVOR = "telemirConfig";
  public static final String APPLICATION_ID = "com.garlatra.telemir.iptvclient";
}
