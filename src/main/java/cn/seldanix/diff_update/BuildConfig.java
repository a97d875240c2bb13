package cn.seldanix.diff_update;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
