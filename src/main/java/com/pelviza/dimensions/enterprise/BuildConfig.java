package com.pelviza.dimensions.enterprise;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.adp.dimensions.enterprise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "adp";
  public static final int VERSION_CODE = 205030006;
  public static final String VERSION_NAME = "2.05.03.0006";
  public static final boolean FLAG_G = false;
  public static final boolean FLAG_H = false;
  public static final boolean FLAG_I = false;
  public static final String FLAVOR_ALIAS = "adp";
}
