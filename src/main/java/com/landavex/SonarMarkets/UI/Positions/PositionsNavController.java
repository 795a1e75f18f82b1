/*
 * Holds the navigation stack for the positions screens and publishes the latest instance through a
 * static field. init pushes an AllPositionsViewController as the root. update refreshes the
 * position-list controllers currently on the stack.
 */
package com.landavex.SonarMarkets.UI.Positions;

import android.content.Context;
import android.util.Log;

import com.landavex.SonarMarkets.Util.NavController;
import com.landavex.SonarMarkets.Util.ViewController;

public class PositionsNavController extends NavController {

	private static String logTag = "PositionsNavController";
	
	public static PositionsNavController instance;
	
	public PositionsNavController() {
	}

	
	public void init(Context context) {
		PositionsNavController.instance = this;
		
		super.init(context);
		
		
		Log.i(PositionsNavController.logTag, "Init");
		
		// Make the positions ViewController
		AllPositionsViewController vc = new AllPositionsViewController();
		vc.init(context, null);

		// Initialize and set the view
		super.pushViewController(vc);
	}

	public void update() {
		Log.i(PositionsNavController.logTag, " - update");
		// Only AllPositions and ListingPositions controllers are refreshed; detail screens on the
		// stack are skipped.
		for (ViewController vc : this.viewControllers) {
			if (vc instanceof AllPositionsViewController) ((AllPositionsViewController)vc).update();
			else if (vc instanceof ListingPositionsViewController) ((ListingPositionsViewController)vc).update();
		}
	}
	
	/**
	 * Pops back to the root controller first, then refreshes whatever list controllers remain.
	 */
	public void ToTopAndUpdate() {
		Log.i("N", " to top, from " + this.viewControllers.size() + "/" + this.viewFlipper.getChildCount());
		super.ToTop();
		this.update();
	}
}
