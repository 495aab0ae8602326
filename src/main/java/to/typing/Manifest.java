/*
 * Holds the custom C2D_MESSAGE permission name as one constant string.
 */
package to.typing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "to.typing.permission.C2D_MESSAGE";
    }
}
