/*
 * Holds one permission name string as a nested constant, Manifest.permission.C2D_MESSAGE.
 */
package com.landavex.SonarMarkets;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ayondo.SonarMarkets.permission.C2D_MESSAGE";
    }
}
