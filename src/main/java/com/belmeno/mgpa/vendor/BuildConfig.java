package com.belmeno.mgpa.vendor;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "1.2.7";
  public static final boolean COMMON = false;
  public static final String FLAVOR = "international";
  public static final boolean FULL_INTERNATIONAL = false;
  public static final boolean INTERNATIONAL = true;
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.mgpa.vendor";
}
