/*
 * Builds an XML updatePosition service request for one position, carrying the login token and
 * optional absolute stop and profit levels, and sends it through a ServerObject that reports back
 * to this object. When the server answers, gotServerObject passes only the error string to the
 * listener. The caller must set listener before calling UpdatePosition to learn the result.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sends an updatePosition request to the server and hands its error, or null, to listener.
 */
public class MdsUpdatePosition implements ServerObjectEvent  {

	public String logTag = "MdsPlaceOrder";
	public MdsUpdatePositionEvent listener = null;
	
	// - functions

	public void UpdatePosition (Position pos, Double newStopLevel, Double newProfitLevel) {
		Log.i(logTag, "- Updating position for "+pos.listing.name);
		
		String req = "<ServiceRequest><id>req1</id>\n" +
				"<service>services.AccountDesk</service>\n" +
				"<method>updatePosition</method>\n" +
				"<token>"+D.d.login.token+"</token>" +
				"<Position id='"+pos.id+"'>\n";

		// A US-locale formatter with grouping off always writes a period as the decimal mark and
		// no thousands separators. Fraction digits are fixed to the listing precision, so with
		// precision 2 a level of 1234.5 is sent as 1234.50.
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		formatter.setMaximumFractionDigits(pos.listing.precision);
		formatter.setMinimumFractionDigits(pos.listing.precision);
		formatter.setGroupingUsed(false);

		// A null level is left out of the request, so only the levels passed in are changed.
		if (newStopLevel!=null)
			req+="<stopLevel type='ABSOLUTE' value='"+formatter.format(newStopLevel.doubleValue())+"' />";
		if (newProfitLevel!=null)
			req+="<profitLevel type='ABSOLUTE' value='"+formatter.format(newProfitLevel.doubleValue())+"' />";
		
		req+="</Position>";
		
		req+="</ServiceRequest>";
		Log.i(logTag, "Request: "+req);

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		// Registering this object routes the server reply into gotServerObject below.
		so.soEventReceiver = this;
		so.GetFromMDS(req);
		so.type = "update";
	}
	
	// - event handler

	@Override
	public void gotServerObject(Object sender, String error) {
		Log.i(logTag, " - got response!");
		
		if (listener != null)
			listener.UpdatePositionResponse(error);
	}
}
