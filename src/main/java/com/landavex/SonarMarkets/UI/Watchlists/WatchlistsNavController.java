/*
 * Navigation stack for the watchlists tab: init pushes a WatchlistsRootViewController as its first
 * controller, and ToTopAndUpdate returns to the top and refreshes that controller, cast from index
 * 0.
 */
package com.landavex.SonarMarkets.UI.Watchlists;

import android.content.Context;
import android.util.Log;

import com.landavex.SonarMarkets.Util.NavController;

public class WatchlistsNavController extends NavController {
	
	private static String logTag = "WatchlistsNavController";

	
	public void init(Context ctx) {
		super.init(ctx);
	    Log.i(logTag,"Init");
	    WatchlistsRootViewController rootVC = new WatchlistsRootViewController();
	    rootVC.init(ctx);
	    super.pushViewController(rootVC);
	}
	
	public void ToTopAndUpdate() {
		Log.i("N"," to top, from " + viewControllers.size() + "/" + viewFlipper.getChildCount());
		super.ToTop();
		WatchlistsRootViewController rootVC = (WatchlistsRootViewController)viewControllers.get(0);
		rootVC.update();
	}
	
}
