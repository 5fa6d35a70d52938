package com.lanrelor.navilensgo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanrelor.navilensgo";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.19";
    public static final int VERSION_CODE = 111900;
    public static final long _BUILDINFO_TIMESTAMP = 1628231711577L;
}
