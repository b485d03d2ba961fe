package de.tortanix.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.tortanix.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.5";
  public static final int VERSION_CODE = 17;
}
