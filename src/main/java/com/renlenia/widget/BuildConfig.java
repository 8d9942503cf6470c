package com.renlenia.widget;

/**
 * Build config for the :app module.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renlenia.widget";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "official";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "3.0.7-beta";

    /** Channel name. */
    public static final String CHANNEL = "official";

    /** Whether this is a debug build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
