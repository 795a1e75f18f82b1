/*
 * Base screen holder pairing a title and view with a navigation controller, tracking visibility
 * through the display and dismiss callbacks, which also log the title.
 */
package com.landavex.SonarMarkets.Util;

import android.util.Log;
import android.view.View;

public class ViewController implements ViewControllerEvent {

	
	public String title;
	public View view;
	public NavController navController;
	public boolean isVisible;
	
	public ViewController() {
		title = "";
		view = null;
		navController = null;
		isVisible = false;
	}
	
	
	public void ViewControllerDisplayed() {
		Log.i("ViewController", title + " - displayed");
		isVisible = true;
	}
	public void ViewControllerDismissed() {
		Log.i("ViewController", title + " - dismissed");
		isVisible = false;
	}
}
