/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package in.fenreren.jungleebillee;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "in.fenreren.jungleebillee.permission.C2D_MESSAGE";
    }
}
