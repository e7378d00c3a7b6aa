package com.cyrizo.commons.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  @Deprecated
  public static final String APPLICATION_ID = "com.cyrizo.commons.library";

  public static final String LIBRARY_PACKAGE_NAME = "com.cyrizo.commons.library";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  public static final String CyrizoVersion = "2.1.2-beta2";

  public static final String GATEWAY = "https://v3.gateway.example";
  public static final String GATEWAY_CANADA = "https://v3.canada.gateway.example";
  public static final String GATEWAY_DEV = "https://dev3.gateway.example";
  public static final String GATEWAY_EUROPE = "https://v3-europe.gateway.example";
  public static final String GATEWAY_SA = "https://v3-sa.gateway.example";
  public static final String GATEWAY_STAGING = "https://v3-staging.gateway.example";

  public static final String MQTT = "ssl://mqttv3.gateway.example:8883";

}
