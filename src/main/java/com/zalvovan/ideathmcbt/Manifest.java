/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time constant.
 */
package com.zalvovan.ideathmcbt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvovan.ideathmcbt.permission.C2D_MESSAGE";
    }
}
