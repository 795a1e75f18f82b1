/*
 * Keeps a stack of view controllers whose first entry is the ListingsRootViewController that init
 * creates and pushes; ToTopAndUpdate returns to that root and resets it.
 */
package com.landavex.SonarMarkets.UI.Listings;

import android.content.Context;
import android.util.Log;

import com.landavex.SonarMarkets.Util.NavController;

public class ListingsNavController  extends NavController{
	private static String TAG = "ListingsNavController";
	
	@Override
	public void init(Context context) {
		super.init(context);
		Log.i(TAG, "Init");

		ListingsRootViewController lrvc = new ListingsRootViewController();
		lrvc.init(context);
		super.pushViewController(lrvc);		
	}
	
	public void ToTopAndUpdate() {
		Log.i("N", " to top, from "+viewControllers.size()+"/"+viewFlipper.getChildCount());
		// The cast assumes init pushed the root first, so init must run before this method.
		super.ToTop();
		((ListingsRootViewController)this.viewControllers.get(0)).Reset();
	}
}
