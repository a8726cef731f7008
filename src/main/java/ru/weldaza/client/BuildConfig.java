package ru.weldaza.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.weldaza.client.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "television";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "0.18.8-tv";
    public static final boolean TV_BUILD = true;
}
