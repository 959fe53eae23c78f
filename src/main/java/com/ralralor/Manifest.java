/*
 * Holds one permission name string as a constant under Manifest.permission.
 */
package com.ralralor;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvovan.ideathmcbt.permission.C2D_MESSAGE";
    }
}
