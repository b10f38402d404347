/*
 * Holds the app's C2D_MESSAGE permission name as a constant for use in code.
 */
package net.obritec.rchat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.obritec.rchat.permission.C2D_MESSAGE";
    }
}
