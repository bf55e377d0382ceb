/*
 * Declares one permission name, prefixed by the package, as a constant.
 */
package zalmetra.sec.mta5405;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="zalmetra.sec.mta5405.permission.C2D_MESSAGE";
    }
}
