package net.renroria.ginrummyplus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.renroria.ginrummyplus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.7.28";
  public static final int VERSION_CODE = 1953;
}
