package com.mideza.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.mideza.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String SERVER_WS_URL = "ws://192.168.219.102:8000/ws";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1";
}
