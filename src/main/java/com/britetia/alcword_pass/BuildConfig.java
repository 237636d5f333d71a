package com.britetia.alcword_pass;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.britetia.eitango_pass";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.1";
  public static final int DB_VER = 5;
  public static final int HISTORY_DB_VER = 2;
  public static final int PHONETICS_DB_VER = 1;
  public static final int LEVELTEST_DB_VER = 7;
  public static final int EXP_VER = 1;
}
