package ru.fensazo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.magplus.android.att";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "magplus_att_aycr";
  public static final int VERSION_CODE = 406;
  public static final String VERSION_NAME = "4.6";
}
