/*
 * Moves an amount between the asset accounts of two accounts with a FundsDesk initiateTransfer
 * request. The outcome comes back by two paths. The ServerObject reply is passed on only when it
 * carries an error. The asynchronous DeleteTransfer callback reports the transfer element as the
 * result. Both reach the listener as TransferResponse(element, error), with the element null on
 * errors and the error null on deletes.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;

import org.w3c.dom.Element;

public class MdsTransferFunds implements ServerObjectEvent, AsyncEvent {

	public String N = "MdsTransferFunds";

	public MdsTransferFundsEvent listener = null;

	public void TransferFunds(Account frAc, Account toAc, double amount) {

		Log.i(N, "- Transferring "+amount+" from "+frAc.name+" to "+toAc.name);

		// Rounds to whole cents. For example, 10.006 gives 1000.6, which rounds to 1001, then
		// 10.01. String.valueOf prints 10.0 as "10.0", with one decimal, unlike the two-decimal
		// formatting in MdsCards.
		long roundamount = Math.round(amount * 100);
		double send_amount = roundamount/100.0;
		String req = "";

		req += "<ServiceRequest>";
		req += "<id>req1</id>\n";
		req += "<service>services.FundsDesk</service>\n";
		req += "<method>initiateTransfer</method>\n";

		// frAc, toAc and both of their assetAccount fields must be non-null, since their ids and
		// the asset id are read directly.
		req += "<Transfer id = '0' transferamount='" + String.valueOf(send_amount) + "' assetid='"+frAc.assetAccount.assetId+"' state='INITIATED'><source accountid='"+frAc.assetAccount.id+"'/><target accountid='"+toAc.assetAccount.id+"'/></Transfer>";

		req += "</ServiceRequest>";

		Log.i(N, "Transfer request: "+req);

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		so.soEventReceiver = this;

		so.GetFromMDS(req);

		// Registers for async events after sending; DeleteTransfer is the only callback here that
		// does anything.
		D.d.async.listener = this;
		
	}

	/////////// class functions /////////////////////////////////////////////////////////////

	@Override
	public void gotServerObject(Object _so, String _error) {

		Log.i( N, "Transfer - got response!" );

		// A reply without an error is ignored; success is reported only through DeleteTransfer.
		if ( _error != null ) {

			if ( listener != null )
				listener.TransferResponse(null, _error );

		}
	}

	/////////// async functions /////////////////////////////////////////////////////////////

	@Override
	public void DeleteTransfer(Element tel) { // a deleted transfer is reported as a response without error

		Log.i( N, "Transfer - delete!" );

		if (listener != null)
			listener.TransferResponse(tel, null );

	}

	/**
	 * These remaining AsyncEvent callbacks are empty, so market, order and trade events have no
	 * effect here.
	 */
	@Override
	public void NewPosition(Element pel) {

	}

	@Override
	public void NewEntryOrder(Order o) { }

	@Override
	public void UpdateEntryOrder(Order o) { }

	@Override
	public void UpdateListing(Listing l) { }

	@Override
	public void ChangeMarginRateRule(Listing l) { }

	@Override
	public void DeleteEntryOrder(Order o) {
	}

	@Override
	public void NewMarketOrder(Element el) {

	}

	@Override
	public void DeleteMarketOrder(Element el) {

	}

	@Override
	public void DeleteTrade(Element el) {

	}

}
