package com.zenvetra.dalsatra_lib;

/**
 * Stub class to access resource indices embedded in the Android library
 */
@SuppressWarnings("ALL")
public final class AppResourceIds {
    /**
     * Resource IDs that, like StringResources, must match the packaged resources.
     */
    public static final int  nix_backup_scheme = 2132017154;
    public static final int  nix_sdk_tracker = 2132017155;
}
