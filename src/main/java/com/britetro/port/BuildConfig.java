package com.britetro.port;

public final class BuildConfig {
    public static final String APPLICATION_ID    = "com.britetro.online";
    public static final String VERSION_NAME      = "0.1-android";
    public static final int    VERSION_CODE      = 1;

    // The sha/commit-time identify this build; AppUpdate compares commit times.
    public static final String GIT_SHA           = "cb63654221be35c7713daaa0e95d7b58a376d384";
    public static final long   GIT_COMMIT_TIME   = 1795803527L;   // ordering key for update checks

    public static final String BUILD_TYPE        = "debug";
    public static final boolean DEBUG            = Boolean.parseBoolean("true");
}
