/*
 * Navigation stack for the orders screen: init registers the static instance and pushes an
 * OrdersViewController as the root, and update forwards to that root. init must run before update
 * or ToTopAndUpdate, because both read index 0 of viewControllers.
 */
package com.landavex.SonarMarkets.UI.Orders;

import android.content.Context;
import android.util.Log;

import com.landavex.SonarMarkets.Util.NavController;

public class OrdersNavController extends NavController {
	private static String logTag="OrdersNavController";
	
	public static OrdersNavController instance;

	@Override
	public void init(Context context){
		super.init(context);
		
		Log.i(logTag,"Init");
	
		// Stored so other code can reach this controller through OrdersNavController.instance.
		instance=this;
		
		OrdersViewController vc=new OrdersViewController();
		vc.init(context);
		super.pushViewController(vc);
	}
	
	public void update(){
		Log.i(logTag," - update");

		// Index 0 is the root pushed in init, and the cast depends on it being that controller.
		OrdersViewController vc=(OrdersViewController)(this.viewControllers.get(0));

		vc.update();
	}
	
	public void ToTopAndUpdate(){
		Log.i("N"," to top, from " + viewControllers.size() +"/"+viewFlipper.getChildCount());
		super.ToTop();
		update();
	}
	
}
