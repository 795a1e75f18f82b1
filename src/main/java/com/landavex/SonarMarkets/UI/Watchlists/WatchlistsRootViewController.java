package com.landavex.SonarMarkets.UI.Watchlists;
import android.content.Context;
import com.landavex.SonarMarkets.Models.*;
import com.landavex.SonarMarkets.Util.*;
public class WatchlistsRootViewController extends ViewController implements WatchListsEvent {
	public Listing listingToAdd; public LoadingDialog ld;
	public void init(Context c) {} public void update() {}
	public void getWatchListsResponse(String e) {} public void AddItemResponse(String e) {} public void RemoveItemResponse(String e) {}
	public void RemoveWatchlistResponse(String e) {} public void CreateWatchlistResponse(String e) {} public void RenameWatchlistResponse(String e) {}
}
