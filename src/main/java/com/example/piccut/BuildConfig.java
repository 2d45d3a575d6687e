package com.example.piccut;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
