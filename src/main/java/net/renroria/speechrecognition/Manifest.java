package net.renroria.speechrecognition;

/**
 * Holds permission names as string constants for lookup by name.
 */
public final class Manifest {
   public static final class permission {
     /**
       * Permission to receive remote notifications from the Google Play Services.
     **/
     public static final String C2D_MESSAGE = "net.renroria.ginrummyplus.permission.C2D_MESSAGE";
   }
}
