/*
 * Holds a single permission name string constant for referencing code.
 */
package com.dormedor.kakaohelper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dormedor.arena.permission.C2D_MESSAGE";
    }
}
