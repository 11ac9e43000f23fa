package com.melnevan.vxmobility;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.m2mfactory.vxmobilityrededition";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vxmobilityrededition";
  public static final int VERSION_CODE = 456;
  public static final String VERSION_NAME = "5.2.6-3";
}
