package com.lorvavo.kdt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
