/*
 * Runs a subclass's doRun() on this thread and then calls notifyOfThreadComplete(this) on each
 * listener. The calls sit in a finally block, so listeners hear of the end even when doRun()
 * throws.
 */
package com.landavex.SonarMarkets.Util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread that runs doRun() and then tells its listeners that it has finished.
 */
public abstract class ServerObjectThread extends Thread
{
	/**
	 * Copy-on-write lets listeners be added or removed from other threads while run() is
	 * iterating, without a ConcurrentModificationException.
	 */
	private final Set<ServerObjectThreadCompListener> listeners = new CopyOnWriteArraySet<ServerObjectThreadCompListener>();

	public final void addListener(final ServerObjectThreadCompListener listener)
	{
		listeners.add(listener);
	}

	public final void removeListener(final ServerObjectThreadCompListener listener)
	{
		listeners.remove(listener);
	}

	public abstract void doRun();

	@Override
	public final void run()
	{
		try {
			doRun();
		} finally {
			for (ServerObjectThreadCompListener listener : listeners)
				listener.notifyOfThreadComplete(this);
		}
	}
}
