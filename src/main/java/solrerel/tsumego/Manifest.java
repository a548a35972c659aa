/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package solrerel.tsumego;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="solrerel.tsumego.permission.C2D_MESSAGE";
    }
}
