package com.dornevia.whitebox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.imit.imitapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ImitApp";
  public static final int VERSION_CODE = 8702;
  public static final String VERSION_NAME = "4.2.2.8702";
}
