/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package net.zalvevia.fcbocholt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.zalvevia.fcbocholt.permission.C2D_MESSAGE";
    }
}
