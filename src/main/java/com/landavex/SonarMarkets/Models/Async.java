/*
 * Keeps local account and market data in step with the server by polling. getAsync sends the login
 * token through a new ServerObject, and gotServerObject walks the reply's ObjectRecord entries.
 * For each entry it picks a branch from the record's recordtype (CREATE, DELETE or UPDATE) and the
 * name of its first child element, updates the shared maps and lists, and notifies listener or
 * cardListener. After a reply is handled without error, AsyncTimer runs getAsync again after its
 * delay, so polling forms a chain that startTimer begins and that stopTimer or a server error
 * ends. The so field ties each reply to the poll that sent it.
 */
package com.landavex.SonarMarkets.Models;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landavex.SonarMarkets.SonarMarketsActivity;
import com.landavex.SonarMarkets.UI.Orders.OrdersNavController;
import com.landavex.SonarMarkets.UI.Positions.PositionsNavController;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Async implements ServerObjectEvent
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	public String N = "Async";
	public String sessionId = "";
	
	boolean timerActive;
	float   timerInterval;

	/**
	 * Gets order, trade, transfer, position, listing and margin-rule events. Every call is
	 * null-checked, so it may stay unset.
	 */
	public AsyncEvent 		listener 		= null;
	/**
	 * Gets the transfer events of the card branches. It is null-checked like listener.
	 */
	public AsyncCardEvent 	cardListener 	= null;
	
	private AsyncTimer timer = new AsyncTimer();
    /**
     * The poll in flight. Each getAsync replaces it, and a handled reply sets it back to null.
     * gotServerObject accepts only the object held here.
     */
    ServerObject 	so = null;

	public Async()
	{
	}
	
	/**
	 * Does nothing while the timer is stopped. Otherwise it sends one poll and sets
	 * soEventReceiver to this, so the reply is handed to gotServerObject.
	 */
	public void getAsync()
	{
		if (timer.stopped == 1)
			return;
		
		// A fresh object per poll means a late reply to an earlier poll no longer equals so and is
		// dropped.
		so = new ServerObject();
		
		so.printXml = true;
		so.verbose = true;
		
		if (so.verbose) {
			Log.i(N, "Getting async...");			
		}
		
		String request = "<ServiceRequest><token>" + D.d.login.token + "</token></ServiceRequest>";
		
		// the token is not written to the log
		if (so.printXml)
			Log.i(N, "Request: <ServiceRequest><token>***</token></ServiceRequest>");
		
		so.type = "async";
		so.soEventReceiver = this;
		so.GetFromAsync(request);
	}
	
	@Override
	public void gotServerObject(Object o, String error) 
	{
		// A reply to a poll sent before a stop and restart is not this poll's, and is dropped.
		if (so == null || o != so) {
			Log.e(N, "server object is null or not this poll's");
			return;
		}
		
		// Detaching the receiver before any checks means this object gets at most one reply
		// handled per poll.
		so.soEventReceiver = null;
		
		if (timer.stopped == 1)
			return; // we stopped

		if (so.verbose)
			Log.i(N, "Async : ");
		
		// On an error or a missing root the method returns before timer.queue(), and the timer is
		// stopped, so polling stops until startTimer is called again.
		if (error != null && error.length() > 0) {
			Log.e(N, "Error: " + error);
			timer.stop();
			SonarMarketsActivity.instance.HandleServerError(error);
			return;
		}
		
		if (so.rootEl == null) {
			Log.e(N, " - no root element - this should have been an error");
			timer.stop();
			return;
		}
		
		// Only child nodes named ObjectRecord that are Elements count. The object itself is the
		// record's first child element, found by the "*" path.
		NodeList nl = so.rootEl.getChildNodes();
		
		for (int i = 0; i < nl.getLength(); i++) {
			Node el = nl.item(i);
			
			if (!el.getNodeName().equals("ObjectRecord"))
				continue;
			
			if (!(el instanceof Element)) {
				Log.i(N, " - object record not element");
				continue;
			}
			
			Element objRec = (Element)el;
			Element objEl  = Util.getFirstElementAtPath(objRec, "*");
			
			if (objEl == null) {
				Log.i(N, " - no elements in objrec");
				continue;				
			}
			
			// Record types or element names not matched below are skipped without a log, except
			// UPDATE, whose last branch treats anything else as a listing.
			String recordType  = objRec.getAttribute("recordtype"); 
			String elType = objEl.getNodeName();
			
			if (so.verbose)
				Log.i(N, " ------ " + recordType + " " + elType + "-------- ");
			
			if (recordType.equals("CREATE")) {
				if (elType.equals("EntryOrder")) {
					SetOrder(objEl, "create");
				}
				else if (elType.equals("MarketOrder")) {
					if (listener != null)
						listener.NewMarketOrder(objEl);
				}
				else if (elType.equals("Position")) {
					SetPosition(objEl, false);
					
					// Only a created position gets its last-modified time stamped, keyed by the
					// position's id.
					D.d.lastModForPos.put(objEl.getAttribute("id"), new Date());
				}
				else if (elType.equals("MarginRateRule")) {
					
					// hGroup keys rulesById. Each listing whose categoryIds contain hGroup is
					// notified once, because of the break. For example, a listing with categories
					// [A, B] and hGroup B gets one ChangeMarginRateRule call.
					String hGroup = objEl.getAttribute("hGroup");
					MarginRateRule	mrr = new MarginRateRule(objEl);
					
					Log.i(N, String.format(" - create mrr: %s %s %.2f %.2f", mrr.elId, mrr.hGroup, mrr.maxLeverage, mrr.slippageFactor));
					
					D.d.MRR.rulesById.put(hGroup, mrr);
					
					// send to the caller
					
					for ( Listing l : D.d.listingsById.values() )
					{
						for ( String cat: l.categoryIds ) 
						{
							if (cat.equals(hGroup))
							{
								if (listener != null)
									listener.ChangeMarginRateRule(l);
								break;
							}
						}
					}
				}
				else if (elType.equals("CreditCardAccount")) {
					// Appended to ccards with no check for an existing card with the same id.
					CCard newCCard = new CCard(objEl);
					
					// called when a new credit card has been added
					
					D.d.cards.ccards.add(newCCard);
				}
				else if (elType.equals("AssetAccount")) {
					
					// get checkout asset account
										
					Element checkoutGroupEl = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup", 
							"name", "Checkout");
					
					// An asset account is added as a card only when its locationid equals that of
					// the AccountGroup named Checkout in accessTree.
					String checkoutLocationId = checkoutGroupEl.getAttribute("locationid");
					String locationId = objEl.getAttribute("locationid");
					
					if (checkoutLocationId.equals(locationId)) {
						CCard newCCard = new CCard(objEl);
						D.d.cards.ccards.add(newCCard);
					}
				}
			}
			else if (recordType.equals("DELETE")) {
				if (elType.equals("MarketOrder")) {
					if (listener != null)
						listener.DeleteMarketOrder(objEl);
				}
				else if (elType.equals("Trade")) {
					if (listener != null)
						listener.DeleteTrade(objEl);
				}
				else if (elType.equals("Position")) {
					// A deleted position is removed without a listener call. Only create and
					// update send NewPosition.
					SetPosition(objEl, true);
				}
				else if (elType.equals("EntryOrder")) {
					SetOrder(objEl, "delete");
				}	
				else if (elType.equals("StopLossOrder")) {
					// ignored
				}						
				else if (elType.equals("TakeProfitOrder")) {
					// ignored
				}		
				else if (elType.equals("Transfer")) {
					if (listener != null)
						listener.DeleteTransfer(objEl);
				}
				else if (elType.equals("MarginRateRule")) {
					// The rule is removed, and its listings are notified, only if rulesById holds
					// one for this hGroup. An unknown group changes nothing.
					String hGroup = objEl.getAttribute("hGroup");
					
					MarginRateRule mrr = D.d.MRR.rulesById.get(hGroup);
					
					if (mrr != null) {
					
						Log.i(N, String.format(" - delete mrr: %s %s %.2f %.2f", mrr.elId, mrr.hGroup, mrr.maxLeverage, mrr.slippageFactor));
						
						D.d.MRR.rulesById.remove(hGroup);
						
						for ( Listing l : D.d.listingsById.values() )
						{
							for ( String cat: l.categoryIds ) 
							{
								if (cat.equals(hGroup))
								{
									if (listener != null)
										listener.ChangeMarginRateRule(l);
									break;
								}
							}
						}
					}
				} 
				else if (elType.equals("ExternalTransfer")) {
					// ExternalTransfer records go to CheckOutAsyncEvent for both DELETE and
					// UPDATE.
					if (cardListener != null)
						cardListener.CheckOutAsyncEvent(objEl);
				}
				else if (elType.equals("CreditCardTransfer")) {
					if (cardListener != null)
						cardListener.DeleteTransferEl(objEl);
				}
			}
			else if (recordType.equals("UPDATE")) {
				if (elType.equals("Position")) {
					SetPosition(objEl, false);
				}
				else if (elType.equals("EntryOrder")) {
					SetOrder(objEl, "update");
				}
				else if (elType.equals("StopLossOrder")) {
					// ignored
				}											
				else if (elType.equals("AssetAccount")) {
					// Replaces any account already stored under the same accountId.
					AssetAccount acc = new AssetAccount(objEl);
					
					D.d.assetAccountsById.put(acc.accountId, acc);
					
					Log.i(N, "Updated assset account: " + acc.name);
				}
				else if (elType.equals("TradingSchedule"))
				{
					String id = objEl.getAttribute("id");
					
					// Status is read from the ListingStatus child for the log only, with "???"
					// when that child is absent. The raw element is what gets stored.
					Element statusEl = Util.getFirstElementAtPath(objEl, "ListingStatus");
					
					D.d.elementsById.put(id, objEl);
					
					D.d.log(String.format("Updated trading schedule id:%s name:%s status:%s\n", 
							   id, objEl.getAttribute("name"), (statusEl != null ? statusEl.getAttribute("status") : "???")));						
				}
				else if (elType.equals("MarginRateRule"))
				{
					String hGroup = objEl.getAttribute("hGroup");
					MarginRateRule	mrr = new MarginRateRule(objEl);
					
					Log.i(N, String.format(" - update mrr: %s %s %.2f %.2f", mrr.elId, mrr.hGroup, mrr.maxLeverage, mrr.slippageFactor));
					
					// The new rule takes the place of the old one under the same hGroup key, then
					// listings in that group are notified as on create.
					D.d.MRR.rulesById.remove(hGroup);
					D.d.MRR.rulesById.put(hGroup, mrr);					
					
					for ( Listing l : D.d.listingsById.values() )
					{
						for ( String cat: l.categoryIds ) 
						{
							if (cat.equals(hGroup))
							{
								if (listener != null)
									listener.ChangeMarginRateRule(l);
								break;
							}							
						}
					}
				}
				else if (elType.equals("CreditCardTransfer"))
				{
					if (cardListener != null)
						cardListener.UpdateTransferEl(objEl);
				}			
				else if (elType.equals("ExternalTransfer"))
				{
					if (cardListener != null)
						cardListener.CheckOutAsyncEvent(objEl);
				}					
				else {
					// assume listing
					
					String id = objEl.getAttribute("id");
										
					// Only listings already in listingsById are updated. A new Listing built from
					// the element replaces the old object, and unknown ids are ignored.
					Listing l = D.d.listingsById.get(id);
					
					if (l != null) {
						Listing l2 = new Listing(objEl);
						
						D.d.log("Update of listing " + l.name);
					
						D.d.listingsById.put(id, l2);
						
						if (listener != null)
							listener.UpdateListing(l2);
					}
				}
			}
		}
		
		// Clearing so makes a second delivery of the same reply fail the check at the top. queue
		// then schedules the next poll.
		so = null;
		timer.queue();
	}
	
	/**
	 * Finds the AccountOrders whose id equals the element's accountid; if several match, the last
	 * one wins. With no match it logs and returns before the orders view refresh. The op is
	 * "create", "update" or "delete". An unknown op is logged but still refreshes the orders view.
	 */
	public void SetOrder(Element objEl, String op)
	{
		AccountOrders ao = null;
		
		// find our account
		
		String accountId = objEl.getAttribute("accountid");
		
		for (AccountOrders test: D.d.accOrders) {
			if (test.id.equals(accountId)) {
				ao = test;
			}
		}
		
		if (ao == null)
		{
			Log.e(N, " - account not found!");
			return;
		}
		
		if (op.equals("delete")) {
			Order o = ao.RemoveOrder(objEl);
			
			if (listener != null)
				listener.DeleteEntryOrder(o);			
		}
		else if (op.equals("update")) {
			Order o = ao.SetOrder(objEl);
			
			if (listener != null)
				listener.UpdateEntryOrder(o);			
		}
		else if (op.equals("create")) {
			Order o = ao.SetOrder(objEl);
			
			if (listener != null)
				listener.NewEntryOrder(o);			
		}
		else {
			Log.e(N, " - unknown order op: " + op);
		}
		
		if (OrdersNavController.instance != null)
			OrdersNavController.instance.update();
	}
	
	/**
	 * Same account lookup as SetOrder, against accPositions and accId. Delete removes the
	 * position. Create or update sets it and passes the raw element to NewPosition. The positions
	 * view is refreshed when it exists.
	 */
	public void SetPosition(Element objEl, boolean deleted)
	{
		// find our account
		
		String accountId = objEl.getAttribute("accountid");
		AccountPositions ap = null;

		for (AccountPositions test: D.d.accPositions)
			if (test.accId.equals(accountId))
				ap = test;
		
		if (ap == null) {
			Log.e(N, " - account not found");
			return;
		}

		if (deleted)
			ap.RemovePosition(objEl);
		else {
			ap.SetPosition(objEl);

			if (listener != null)
				listener.NewPosition(objEl);
		}
		
		if (PositionsNavController.instance != null)
			PositionsNavController.instance.update();
	}
	
	public void _UpdateEl(Element el)
	{
		String id = el.getAttribute("id");

		if (id != null)
		{
		}
	}	
	
	/**
	 * Looks the id up first in elementsById, then in accessTree.elsById, and detaches the element
	 * from its DOM parent. Failures to find the element or its parent are only logged.
	 */
	public void _RemoveEl(Element el)
	{
		// try to find the element in our list
		
		String id = el.getAttribute("id");
	
		if (id == null)
			return;
		
		Log.i(N, " - removing id: " + id);
		
		Element el2 = D.d.elementsById.get(id);
	
		if (el2 == null)
			el2 = D.d.accessTree.elsById.get(id);
		
		if (el2 == null)
		{
			Log.e(N, " - element not found!");
			return;
		}		
		
		Node parent = el2.getParentNode();
		
		if (parent == null)
		{
			Log.e(N, " - element does not have parent");
			return;
		}
		
		Log.i(N, " - parent is of type: " + parent.getNodeName());
		
		// removeChild can throw a DOMException. The error is reported through HandleServerError,
		// not rethrown.
		try {
			parent.removeChild(el2);
		}
		catch (Exception e)
		{
			Log.e(N, " - could not reparent node");
			
			SonarMarketsActivity.instance.HandleServerError("Error removing element.");
		}
	}
	
	/**
	 * A second call while running is a no-op. Otherwise it marks the timer running and polls at
	 * once. Later polls are chained from each handled reply.
	 */
	public void startTimer()
	{
		Log.i(N, "Start timer");
				
		if (timer.stopped == 0)
		{
			Log.i(N, " - already going...");
			return;
		}

		timer.start();
		getAsync();
	}
	
	/**
	 * Only sets the flag. A queued timer message and a reply already on its way are both discarded
	 * when they arrive.
	 */
	public void stopTimer()
	{
		Log.i(N, "Stop timer");
		
		timer.stop();
	}
		
	/**
	 * A Handler created in the field initializer, so its messages run on the thread whose Looper
	 * was current when this Async was built. Message what 0 is the only kind used.
	 */
	class AsyncTimer extends Handler	
	{
		/**
		 * Delay in milliseconds between handling one reply and sending the next poll.
		 */
		long delayMillis = 1000; // async timer
		/**
		 * 1 means stopped and 0 means running. It starts stopped, so nothing polls until
		 * startTimer.
		 */
		public int  stopped = 1;
        
		public AsyncTimer()
		{
		}
		
        @Override
        public void handleMessage(Message msg) 
        {
                // Drops any other pending poll message, so one firing never leads to two polls.
                removeMessages(0);

                if (stopped==1)
                        return;
                
                getAsync();
        }

        public void queue()
        {
                // Removing first keeps at most one poll message pending, even if queue is called
                // twice.
                removeMessages(0);
                sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        public void start()
        {
                stopped = 0;
        }

        public void stop()
        {
                stopped = 1;
        }
	}
}
