package com.lanvotro.port;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanvotro.port";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 900;
    public static final String VERSION_NAME = "1.5.29";
    public static final boolean COTL_PERF = false;
    public static final boolean COTL_GPUAV = false;
    public static final boolean COTL_TEST = false;
    public static final boolean COTL_DIAG = false;
}
