package com.ixderia.welsen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
