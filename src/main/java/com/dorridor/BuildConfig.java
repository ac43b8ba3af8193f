package com.dorridor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
