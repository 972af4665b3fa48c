/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package net.renroria.ginrummyplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.renroria.ginrummyplus.permission.C2D_MESSAGE";
    }
}
