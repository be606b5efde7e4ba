/*
 * Holds the app's message permission name as a constant string.
 */
package com.lantano.trends;

public final class Manifest {

    //Reference to the permission
    public static final class permission {

        public static final String C2D_MESSAGE = "com.lantano.trends.permission.C2D_MESSAGE";
    }
}
