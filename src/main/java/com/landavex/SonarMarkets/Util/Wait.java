/*
 * Background task that sleeps half a second off the main thread, then notifies the optional
 * listener on the UI thread.
 */
package com.landavex.SonarMarkets.Util;

import android.os.AsyncTask;
import android.util.Log;

public class Wait extends AsyncTask<Object, Object, Object> {

	public WaitEvent listener;
	
	public Wait() {
		listener = null;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {

		Log.i("Wait", "sleping");
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return new Object();
	}

	@Override 
	protected void onPostExecute(Object result) {
		Log.i("Wait", "done");

		if (listener != null)
			listener.WaitOver();
	}
	
}
