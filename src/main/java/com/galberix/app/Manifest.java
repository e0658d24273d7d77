/*
 * Holds the app's custom permission name as a constant for lookups in code.
 */
package com.galberix.app;

public final class Manifest {
    public static final class permission {
        /**
         * Permission Definitions.
         */
        public static final String C2D_MESSAGE = "com.galberix.app.permission.C2D_MESSAGE";
    }
}
