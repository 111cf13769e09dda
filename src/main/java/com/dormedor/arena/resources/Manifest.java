/*
 * Holds the same C2D_MESSAGE permission name as a string constant.
 */
package com.dormedor.arena.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dormedor.arena.permission.C2D_MESSAGE";
    }
}
