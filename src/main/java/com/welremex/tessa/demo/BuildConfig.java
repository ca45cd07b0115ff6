package com.welremex.tessa.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welremex.tessa.taxi_toulon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "toulon";
  public static final int VERSION_CODE = 276;
  public static final String VERSION_NAME = "3.6.0";
  public static final String HUB_HOST_NAME = "https://api.dispatch.example";
  public static final String CGU = "https://booking.cabservice.example/cgu";
  public static final String PRIVACY_POLICY = "https://booking.cabservice.example/politique-de-confidentialite";
  public static final int APP_LEVEL = 2;
  public static final String ROYAUME = "toulon";
  public static final String DOMAIN_ID = "toulon";
  public static final boolean IS_IN_DEBUG = false;
  public static final boolean IS_SSO = false;

  public static final String AUTH_HOST_NAME =  "https://identity.dispatch.example/auth/realms";
  public static final String SERVER_HOST_NAME =  "https://booking.cabservice.example";
  public static final String CLIENT_ID =  "YOUR_CLIENT_ID";
  public static final String CLIENT_SECRET =  "YOUR_CLIENT_SECRET";
  public static final int DEFAULT_THEME =  -1;
}
