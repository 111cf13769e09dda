/*
 * Holds the C2D_MESSAGE permission name as a string constant here too.
 */
package com.dormedor.devicehelper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dormedor.arena.permission.C2D_MESSAGE";
    }
}
