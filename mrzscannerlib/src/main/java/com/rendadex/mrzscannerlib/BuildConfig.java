package com.rendadex.mrzscannerlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.rendadex.mrzscannerlib";
  /** @deprecated Use {@link #LIBRARY_PACKAGE_NAME} instead */
  @Deprecated
  public static final String APPLICATION_ID = "com.rendadex.mrzscannerlib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "1.9.4";
}
