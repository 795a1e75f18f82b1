package com.landavex.SonarMarkets.Util;

/**
 * Interface for those who need to listen out for thread complete events
 */
public interface ServerObjectThreadCompListener {
    /**
     * Called with the thread that has just finished running.
     */
    public void notifyOfThreadComplete(final Thread thread);
}
