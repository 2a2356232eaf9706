package com.solretro.collectmoneyapplication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solretro.collectmoneyapplication";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CollectMoney";
  public static final int VERSION_CODE = 246;
  public static final String VERSION_NAME = "2.7.07";
  public static final long APP_VERSION_ID = 42L;
}
