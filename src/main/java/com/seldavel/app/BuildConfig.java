package com.seldavel.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.seldavel.app";
    public static final String VERSION_NAME = "1.0.3";
    public static final int VERSION_CODE = 4;

    /** True for the direct APK flavor: it self-updates. */
    public static final boolean SELF_UPDATE = true;
    /** Distribution channel. */
    public static final String FLAVOR = "direct";

    /** Office lookup base URL. */
    public static final String OFFICE_LOOKUP = "https://ems-portal.example";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
