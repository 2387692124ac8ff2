package com.ixdaria.euchre;

/**
 * The build's flags, read by AndroidUtils.isDebugBuild through reflection.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
