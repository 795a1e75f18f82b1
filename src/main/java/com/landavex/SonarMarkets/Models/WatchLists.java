/*
 * Sends watchlist service requests to the server and applies the replies to the shared account
 * watchlists in D.d. Each request method builds a ServiceRequest XML string carrying the login
 * token and hands it to a new ServerObject tagged with a type string, with this object as
 * receiver. gotServerObject then routes the reply by that tag to the matching handler. Handlers
 * check the reply's error, then any MDException, then the ObjectRecord entries, update the
 * AccountWatchlists chosen by CurrentWatchlists, and report to eventReceiver with null on success
 * or a message. CurrentWatchlists searches D.d.accWatchlists, which UpdateWatchlists fills from
 * the getWatchlists reply.
 */
package com.landavex.SonarMarkets.Models;

import android.text.TextUtils;
import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WatchLists implements ServerObjectEvent {

	// We store this.rootEl (the WatchlistGroup/members element) while we go through the XML and update watchlist objects.
	private String logTag = "Watchlists";
	/**
	 * Error of the reply being handled. gotServerObject sets it before each handler runs, and
	 * getWatclistsResp sets it when the members element is missing; while it is non-null, handlers
	 * pass it to eventReceiver instead of parsing.
	 */
	public String error = null;
	public Document xmlDoc = null;
	public Element rootEl = null;
	/**
	 * Optional listener; every handler checks it for null, so replies are still applied to the
	 * model when nobody listens.
	 */
	public WatchListsEvent eventReceiver = null;

	// Hides the session token when a request is logged.
	private static String redactToken(String xml) {
		// The non-greedy match replaces each token body, so "<token>abc</token>" is logged as
		// "<token>***</token>" while the request that is sent keeps the real token.
		return xml.replaceAll("<token>.*?</token>", "<token>***</token>");
	}

	// Escapes a value placed inside an XML attribute.
	private static String escapeAttr(String value) {
		// htmlEncode escapes the apostrophe as well as &, < and >, so a name such as Tom's cannot
		// close the single-quoted attribute it is placed in; a null value stays null, and string
		// concatenation then writes the text null.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public void getWatchlists() {
		// Makes request to retrieve watchlists on server.
		String xml;
		xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>getWatchlists</method><token>" + D.d.login.token + "</token></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		// The type tag is what gotServerObject uses to send this reply to getWatclistsResp.
		so.type = "get";
		so.soEventReceiver = this;
		so.GetFromMDS(xml);
	}

	/**
	 * error holds this reply's error, set by gotServerObject, and wins over the response.
	 */
	public void getWatclistsResp(ServerObject so) {

		// Updates watchlist objects and model from the response
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.getWatchListsResponse(this.error);
			return;
		}


		// A reply without an error can still lack a parsed document; the listener then gets a
		// fixed message rather than null.
		if (so.xmlDoc == null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.getWatchListsResponse("Did not get watchlists.");
			return;
		}

		// Only the first members element under retval/WatchlistGroup is used. If it is absent,
		// error is set here and passed to the callback below; otherwise error stays null and the
		// callback reports success.
		rootEl = Util.getFirstElementAtPath(so.xmlDoc, "retval/WatchlistGroup/members");
		if (rootEl == null) {
			error = "Did not find watchlists in response";
		} else
			UpdateWatchlists();

		if (this.eventReceiver != null)
			this.eventReceiver.getWatchListsResponse(this.error);
	}

	public void UpdateWatchlists() {
		// Replaces the shared list outright rather than merging, so account groups missing from
		// the latest reply disappear; each WatchlistGroup child becomes one AccountWatchlists, in
		// reply order.
		D.d.accWatchlists = new ArrayList<>();

		List<Element> els = Util.getElementsAtPath(rootEl, "WatchlistGroup");
		Log.i(logTag, " -- updating watchlists -- " + els.size() + " groups --");
		for (Element wl : els) {
			String groupName = wl.getAttribute("name");

			AccountWatchlists accWatchlists =  new AccountWatchlists(wl);
			D.d.accWatchlists.add(accWatchlists);
		}

		// Drops the reference once parsing is done, so rootEl must be set again before another
		// call.
		rootEl = null;
	}

	/**
	 * Finds the account watchlists matching the current trading group. It reads the group's
	 * configid, looks up that config element by id, and returns the first entry of
	 * D.d.accWatchlists whose includes contains the config's allowedInstrumentGroupid. It returns
	 * null when the config element is unknown or no entry matches.
	 */
	public AccountWatchlists CurrentWatchlists() {
		String configId = D.d.accessTree.CurrentTradingGroup().getAttribute("configid");
		Element configEl = D.d.elementsById.get(configId);
		if (configEl == null) {
			Log.i(logTag, "  - no config el");
			return null;
		}
		String instruments = configEl.getAttribute("allowedInstrumentGroupid");
		if (instruments == null) {
			Log.i(logTag, "  - no instr");
			return null;
		}
		for (AccountWatchlists accw : D.d.accWatchlists) {
			Log.e(logTag, " - getting cwl - " + accw.accId + ", " + accw.accName);

			if (accw.includes.contains(instruments)) {
				Log.e(logTag, " - got cwl - " + accw.accId + ", " + accw.accName);

				return accw;
			}
		}
		Log.e(logTag, " - not found! ");
		return null;
	}

	public void AddListing(String listingId, String watchlistId) {
		Log.i(logTag, "Adding listing id " + listingId + " to watchList " + watchlistId);

		// id='0' marks a new item. The local list changes only when AddListingResp reads the
		// created item from the server's reply.
		String xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>createWatchlistItem</method><token>" + D.d.login.token + "</token><WatchlistItem id='0' listingid='" + listingId + "' parentid='" + watchlistId + "' /></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.soEventReceiver = this;
		so.type = "add";
		so.GetFromMDS(xml);

	}

	/**
	 * Checks run in order: the transport error, then a server MDException whose message attribute
	 * is passed on, then CREATE records. Every CREATE record with a WatchlistItem child is added
	 * to the current account's watchlists, and one such record is enough for success; a reply with
	 * none yields a fixed failure message.
	 */
	public void AddListingResp(ServerObject so) {
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.AddItemResponse(this.error);
			return;
		}

		Element ale = Util.getFirstElementAtPath(so.xmlDoc, "retval/MDException");
		if (ale != null) {
			if (this.eventReceiver != null)
				this.eventReceiver.AddItemResponse(ale.getAttribute("message"));
			return;
		}

		boolean added = false;

		List<Element> els = Util.getElementsAtPath(so.xmlDoc, "retval/ObjectRecord");
		for (Element oe :els) {

			if (oe.getAttribute("recordtype").equals("CREATE")) {
				Element wle = Util.getFirstElementAtPath(oe, "WatchlistItem");
				if (wle != null) {
					// The account is looked up per record at reply time, so it follows the trading
					// group that is current when the reply arrives, not when the request was sent.
					AccountWatchlists aws = CurrentWatchlists();
					aws.AddEl(wle);
					added = true;
				}
			}
		}
		if (!added) {
			Log.e(logTag, " - oel not found");
			if (this.eventReceiver != null)
				this.eventReceiver.AddItemResponse("Could not add product.");
			return;
		}

		if (this.eventReceiver != null)
			this.eventReceiver.AddItemResponse(null);

	}

	public void RemoveListing(String itemId, String listingId, String watchlistId) {
		Log.i(logTag, "Removing listing id " + listingId + " to watchList " + watchlistId);

		String xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>deleteWatchlistItem</method><token>" + D.d.login.token + "</token><WatchlistItem id='" + itemId + "' listingid='" + listingId + "' parentid='" + watchlistId + "' /></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.soEventReceiver = this;
		so.type = "remove";
		so.GetFromMDS(xml);

	}

	public void RemoveListingResp(ServerObject so) {
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveItemResponse(this.error);
			return;
		}

		Element ale = Util.getFirstElementAtPath(so.xmlDoc, "retval/MDException");
		if (ale != null) {
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveItemResponse(ale.getAttribute("message"));
			return;
		}

		boolean deleted = false;

		List<Element> els = Util.getElementsAtPath(so.xmlDoc, "retval/ObjectRecord");
		for (Element oe : els) {

			if (oe.getAttribute("recordtype").equals("DELETE")) {
				Element wle = Util.getFirstElementAtPath(oe, "WatchlistItem");
				if (wle != null) {
					// The item is rebuilt from the server's DELETE record, so the local removal
					// uses what the server reports as deleted rather than the arguments that were
					// sent.
					WatchlistItem wli = new WatchlistItem(wle);
					AccountWatchlists aws = CurrentWatchlists();
					aws.RemoveItem(wli);
					deleted = true;
				}
			}
		}
		if (!deleted) {
			Log.e(logTag, " - oel not found");
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveItemResponse("Could not remove product.");
			return;
		}

		if (this.eventReceiver != null)
			this.eventReceiver.RemoveItemResponse(null);

	}

	public void RemoveWatchlist(Watchlist wl) {
		Log.i(logTag, "Removing watchlist id " + wl.idStr);

		String xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>deleteWatchlist</method><token>" + D.d.login.token + "</token><Watchlist id='" + wl.idStr + "' /></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.soEventReceiver = this;
		so.type = "wl_remove";
		so.GetFromMDS(xml);

	}

	public void RemoveWatchlistResp(ServerObject so) {
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveWatchlistResponse(this.error);
			return;
		}

		Element ale = Util.getFirstElementAtPath(so.xmlDoc, "retval/MDException");
		if (ale != null) {
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveWatchlistResponse(ale.getAttribute("message"));
			return;
		}

		boolean deleted = false;

		List<Element> els = Util.getElementsAtPath(so.xmlDoc, "retval/ObjectRecord");
		for (Element oe : els) {

			if (oe.getAttribute("recordtype").equals("DELETE")) {
				Element wle = Util.getFirstElementAtPath(oe, "Watchlist");
				if (wle != null) {
					// Only the deleted Watchlist element's attributes are read into a new object,
					// which RemoveWatchlist on the current account receives.
					Watchlist wl = new Watchlist(wle);
					AccountWatchlists aws = CurrentWatchlists();
					aws.RemoveWatchlist(wl);
					deleted = true;
				}
			}
		}
		if (!deleted) {
			Log.e(logTag, " - oel not found");
			if (this.eventReceiver != null)
				this.eventReceiver.RemoveWatchlistResponse("Could not remove watchlist.");
			return;
		}

		if (this.eventReceiver != null)
			this.eventReceiver.RemoveWatchlistResponse(null);

	}

	public void CreateWatchlist(String name) {
		Log.i(logTag, "Creating watchlist " + name);

		// The account is looked up before sending because its accId becomes the new watchlist's
		// parentid; with no match the listener gets a failure at once and no request is sent.
		AccountWatchlists aws = CurrentWatchlists();
		if (aws == null) {
			if (this.eventReceiver != null)
				this.eventReceiver.CreateWatchlistResponse("Could not create watchlist.");
			return;
		}

		String xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>createWatchlist</method><token>" + D.d.login.token + "</token><Watchlist id='0' name='" + escapeAttr(name) + "' parentid='" + aws.accId + "' /></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.soEventReceiver = this;
		so.type = "wl_create";
		so.GetFromMDS(xml);

	}

	public void CreateWatchlistResp(ServerObject so) {
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.CreateWatchlistResponse(this.error);
			return;
		}

		Element ale = Util.getFirstElementAtPath(so.xmlDoc, "retval/MDException");
		if (ale != null) {
			if (this.eventReceiver != null)
				this.eventReceiver.CreateWatchlistResponse(ale.getAttribute("message"));
			return;
		}

		boolean added = false;

		List<Element> els = Util.getElementsAtPath(so.xmlDoc, "retval/ObjectRecord");
		for (Element oe : els) {

			if (oe.getAttribute("recordtype").equals("CREATE")) {
				Element wle = Util.getFirstElementAtPath(oe, "Watchlist");
				if (wle != null) {
					// A watchlist built from the reply element starts with an empty item list, so
					// the new entry has no items until some are added.
					Watchlist wl = new Watchlist(wle);
					AccountWatchlists aws = CurrentWatchlists();
					aws.watchlists.add(wl);
					added = true;
				}
			}
		}
		if (!added) {
			Log.e(logTag, " - oel not found");
			if (this.eventReceiver != null)
				this.eventReceiver.CreateWatchlistResponse("Could not remove watchlist.");
			return;
		}

		if (this.eventReceiver != null)
			this.eventReceiver.CreateWatchlistResponse(null);

	}

	/**
	 * Sends only the id and the escaped new name; the local watchlist stays unchanged until
	 * RenameWatchlistResp gets the server's UPDATE record.
	 */
	public void RenameWatchlist(Watchlist wl, String newName) {
		Log.i(logTag, "Renaming watchlist " + newName);

		String xml = "<ServiceRequest><id>req1</id><service>services.WatchlistDesk</service><method>updateWatchlist</method><token>" + D.d.login.token + "</token><Watchlist id='" + wl.idStr + "' name='" + escapeAttr(newName) + "' /></ServiceRequest>";
		Log.w(logTag, "Request: " + redactToken(xml));

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.soEventReceiver = this;
		so.type = "wl_rename";
		so.GetFromMDS(xml);

	}

	public void RenameWatchlistResp(ServerObject so) {
		if (error != null) {
			Log.e(logTag, "Error: " + error);
			if (this.eventReceiver != null)
				this.eventReceiver.RenameWatchlistResponse(this.error);
			return;
		}

		Element ale = Util.getFirstElementAtPath(so.xmlDoc, "retval/MDException");
		if (ale != null) {
			if (this.eventReceiver != null)
				this.eventReceiver.RenameWatchlistResponse(ale.getAttribute("message"));
			return;
		}

		boolean renamed = false;

		List<Element> els = Util.getElementsAtPath(so.xmlDoc, "retval/ObjectRecord");
		for (Element oe : els) {

			// Rename replies arrive as UPDATE records, and the whole Watchlist object is replaced
			// rather than only its name; the replacement keeps the old one's items.
			if (oe.getAttribute("recordtype").equals("UPDATE")) {
				Element wle = Util.getFirstElementAtPath(oe, "Watchlist");
				if (wle != null) {
					Watchlist wl = new Watchlist(wle);
					AccountWatchlists aws = CurrentWatchlists();
					aws.ReplaceWatchlist(wl);
					renamed = true;
				}
			}
		}
		if (!renamed) {
			Log.e(logTag, " - oel not found");
			if (this.eventReceiver != null)
				this.eventReceiver.RenameWatchlistResponse("Could not remove watchlist.");
			return;
		}

		if (this.eventReceiver != null)
			this.eventReceiver.RenameWatchlistResponse(null);

	}


	@Override
	public void gotServerObject(Object soReceived, String error) {
		// Replies are matched only by the type string set on each request; a type not listed below
		// gets no handler and no callback.
		ServerObject so = (ServerObject) soReceived;

		Log.i(logTag, "Got server object of type " + so.type);
		// Each reply is judged by its own error, not one left from an earlier reply.
		this.error = error;

		if (so.type.equals("get"))
			this.getWatclistsResp(so);
		else if (so.type.equals("add"))
			this.AddListingResp(so);
		else if (so.type.equals("remove"))
			this.RemoveListingResp(so);
		else if (so.type.equals("wl_remove"))
			this.RemoveWatchlistResp(so);
		else if (so.type.equals("wl_create"))
			this.CreateWatchlistResp(so);
		else if (so.type.equals("wl_rename"))
			this.RenameWatchlistResp(so);

	}
}
