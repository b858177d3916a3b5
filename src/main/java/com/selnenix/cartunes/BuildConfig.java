package com.selnenix.cartunes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.diabolicalsoftware.cartunes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "3.0.1";
  public static final boolean IS_PRO = false;
  public static final boolean HAS_ADS = true;
  public static final boolean HAS_IAP = true;
  public static final boolean IS_FREE = false;
  public static final boolean OWN_ALL = false;
}
