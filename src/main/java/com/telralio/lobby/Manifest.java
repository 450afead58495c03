/*
 * Exposes one permission name as a compile-time constant for code to reference.
 */
package com.telralio.lobby;

public final class Manifest {
    public static final class permission {
        /**
         * As a constant String, the compiler copies it into referencing classes.
         */
        public static final String C2D_MESSAGE = "com.amazonaws.unity.permission.C2D_MESSAGE";
    }
}
