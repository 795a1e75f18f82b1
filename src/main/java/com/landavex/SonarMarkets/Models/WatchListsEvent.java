package com.landavex.SonarMarkets.Models;

/**
 * This interface is the way the WatchLists class lets others know that it's gotten a response.
 * Each callback gets null on success, else an error message.
 */

public interface WatchListsEvent
{
    /**
     * Each callback here is invoked with null on success or a message from a stored error, a
     * server exception or a local failure.
     */
    public void getWatchListsResponse(String error);		// error is null if successful

    public void AddItemResponse(String error);		// error is null if successful

    public void RemoveItemResponse(String error);	// error is null if successful

    /**
     * These three follow the same rule: null on success, else an error message.
     */
    public void RemoveWatchlistResponse(String error);		// occurs on watchlist removed
    public void CreateWatchlistResponse(String error);		// occurs on watchlist created
    public void RenameWatchlistResponse(String error);		// occurs on watchlist renamed

}
