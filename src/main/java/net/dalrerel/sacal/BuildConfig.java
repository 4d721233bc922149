package net.dalrerel.sacal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEV = false;
  public static final String APPLICATION_ID = "net.dalrerel.sat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "psa";
  public static final int VERSION_CODE = 20000;
  public static final String VERSION_NAME = "2.0.0 (material)";
}
