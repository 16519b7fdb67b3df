package com.ixvivio.blackplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
