package com.pelvinor.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
