/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant for code that checks or
 * requests it.
 */
package com.solnono.android.mobmon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnono.android.mobmon.permission.C2D_MESSAGE";
    }
}
