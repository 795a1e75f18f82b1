/*
 * Holds a single shared instance, created lazily on the first getSharedLogger call.
 */
package com.landavex.SonarMarkets.Util;

public class SLog {

    private static SLog sharedLogger;

    public static SLog getSharedLogger() {

        if (sharedLogger == null)
        {
            sharedLogger = new SLog();
        }
        return sharedLogger;

    }
}
