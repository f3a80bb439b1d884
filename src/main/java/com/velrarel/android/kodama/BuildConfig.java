package com.velrarel.android.kodama;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
