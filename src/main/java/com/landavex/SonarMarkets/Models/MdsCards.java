/*
 * Builds the list of payment cards from the access tree and sends FundsDesk initiateTransfer
 * requests that move money between a card and the current margin account's settlement group. The
 * card side is either the CreditCards or the Checkout account group. Each request method first
 * looks up the current asset account, the account group and the margin account, and gives up with
 * only a log line if any is missing. It then formats the amount, sends the XML through a new
 * ServerObject and, in most methods, registers itself as D.d.async's cardListener. The type field
 * tells gotServerObject how to treat the reply. Results reach the caller only through the
 * MdsCardsEvent listener.
 */
package com.landavex.SonarMarkets.Models;

import android.text.TextUtils;
import android.util.Log;

import com.landavex.SonarMarkets.Util.Base64;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.List;

import org.w3c.dom.Element;

public class MdsCards implements ServerObjectEvent, AsyncCardEvent {

	/**
	 * Log tag for the request methods and checkout callbacks; the reply and update logs below use
	 * an empty tag instead.
	 */
	public String N = "MdsCards";

	/**
	 * After GetCards, index 0 holds the "New Card" placeholder and saved cards follow in the order
	 * CreditCardEls returns them.
	 */
	public ArrayList<CCard> ccards;
	/**
	 * May stay null; every callback site below checks it before calling.
	 */
	public MdsCardsEvent listener = null;

	/**
	 * Either "deposit" or "wd"; every request method overwrites it before sending, so if two
	 * requests overlap, the first reply is judged by the second request's value.
	 */
	String type = "";

	public void MdsCards() {
		ccards = new ArrayList<CCard>();
	}

	public void init() {
		GetCards();
	}

	public void GetCards() {

		ccards = new ArrayList<CCard>();

		// A CCard built from a null element is the placeholder, added before the loop so the list
		// offers a new-card entry even when CreditCardEls is empty.
		CCard cc = new CCard(null);
		cc.title = D.d.LocStr("New Card");
		ccards.add(cc);

		List<Element> els = D.d.accessTree.CreditCardEls();
		for (Element cel : els) {

			cc = new CCard(cel);
			// skip cards with neither a type nor an account id
			if ( cc.type == null && cc.accId == null)
				continue;

			ccards.add(cc);

		}

	}

	// escapes user supplied text for use inside an XML attribute
	private static String xmlAttr(String value) {
		// A null value becomes the literal text "null", the same text String.format would print
		// for a null argument and the text WdCard sends as its security code.
		if (value == null)
			return "null";
		return TextUtils.htmlEncode(value);
	}

	public String DepositNewCheckOutCard(double amount) {

		Log.i(N, "New Card Deposit");

		type = "deposit";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return "";
		}

		// Only this group's id is sent as the source location, with no accountid, whereas
		// DepositCheckOutCard also names the saved card's account.
		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "Checkout");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return "";
		}

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return "";
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		// The US locale fixes '.' as the decimal separator and grouping is off, so 1234.5 becomes
		// "1234.50" rather than "1,234.50" or "1234,50". DecimalFormat's default HALF_EVEN
		// rounding turns 0.125 into "0.12".
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req2</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		// Checkout transfers go out as ExternalTransfer with fixed provider attributes; only the
		// asset id and the amount vary.
		req += String.format("<ExternalTransfer approvalState=\"NOTREQUIRED\" assetid=\"%s\" id=\"0\" initiator=\"SERVER\" label=\"Checkout\" method=\"mc\" provider=\"Checkout\" providerState=\"PENDING\" state=\"PENDING\" transferId=\"CHECKOUT001\" transferamount=\"%s\">", aac.assetId, amount_str);
		// The source is the Checkout group and the target is the margin account's settlement group
		// plus the asset account id, so the money flows from the card into the trading account.
		req += String.format("<source state='PENDING' locationid=\"%s\"/>", cc_accgrp_el.getAttribute("id") );
		req += String.format("<target state='PENDING' locationid=\"%s\" accountid='%s'/>", mac.getAttribute("settlementgroup"), aac.id);
		req += "<providerRequest/>";
		req += "<providerResponse/>";
		req += "</ExternalTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "New Card Dep");

		// A fresh ServerObject is used per request; its reply arrives in gotServerObject, which
		// clears soEventReceiver again.
		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

		// Hands this object to D.d.async as its AsyncCardEvent receiver; gotServerObject and
		// DeleteTransferEl set it back to null on failure.
		D.d.async.cardListener = this;

		// Returns an empty string on every path, after a send or after an early exit.
		return "";

	}

	public String DepositNewCard(String type, String number, String expiry, String ccv, double amount) {

		Log.i(N, "New Card Deposit");

		// The this. prefix is needed because the card-type parameter shadows the field; a bare
		// assignment would change only the parameter.
		this.type = "deposit";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return "";
		}
		Log.i(N, String.format(" - to asset account %s - %s", aac.id, aac.name) );

		Element tgel = D.d.accessTree.CurrentTradingGroup();
		if ( tgel == null) {
			Log.i(N, " - no trading group of current type found?!");
			return "";
		}
		// The alias keeps the last four digits. For example, number "1234567890123456" with type
		// "visa" gives "<currentAccount>-<trading group id>-visa-3456".
		String alias = number;
		if ( number.length() > 4 )
			alias = number.substring(number.length() - 4);

		alias = String.format("%s-%s-%s-%s", D.d.config.currentAccount, tgel.getAttribute("id"), type, alias );
		Log.i(N, " - alias: " + alias);

		// Card payments use the CreditCards group, while the checkout methods use the Checkout
		// group.
		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "CreditCards");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return "";
		}
		Log.i(N, " - got CC account group - " + cc_accgrp_el.getAttribute("id") );

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return "";
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req1</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		// The card fields are user text inside single-quoted attributes, so they pass through
		// xmlAttr; an apostrophe in them could otherwise end an attribute early. The same amount
		// string is repeated on the source and the target.
		req += String.format("<CreditCardTransfer id=\"0\" assetid=\"%s\" transferamount='%s' state='PENDING' typeString='%s' number='%s' securityCode='%s' expiry='%s' alias='%s'>", aac.assetId, amount_str, xmlAttr(type), xmlAttr(number), xmlAttr(ccv), xmlAttr(expiry), xmlAttr(alias));
		req += String.format("<source state='PENDING' amount='%s' locationid=\"%s\"/>", amount_str, cc_accgrp_el.getAttribute("id") );
		req += String.format("<target state='PENDING' amount='%s' locationid=\"%s\" accountid='%s'/>", amount_str, mac.getAttribute("settlementgroup"), aac.id);
		req += "</CreditCardTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "New Card Dep");

		ServerObject so = new ServerObject();
		so.verbose = false;
		so.printXml = false;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

		D.d.async.cardListener = this;

		// The last four digits, or the whole number if it is shorter, as in the alias.
		return String.format("%s-%s", type, number.substring(Math.max(0, number.length() - 4)) );

	}

	/**
	 * Deposits from a saved Checkout card. cc is dereferenced for accId, so it must not be null.
	 */
	public void DepositCheckOutCard(CCard cc, double amount) {

		Log.i(N, "Deposit");

		type = "deposit";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return;
		}

		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "Checkout");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return;
		}

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return;
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req3</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		req += String.format("<ExternalTransfer approvalState=\"NOTREQUIRED\" assetid=\"%s\" id=\"0\" initiator=\"SERVER\" label=\"Checkout\" method=\"mc\" provider=\"Checkout\" providerState=\"PENDING\" state=\"PENDING\" transferId=\"CHECKOUT001\" transferamount=\"%s\">", aac.assetId, amount_str);
		// A card kept by GetCards for having a type but no accId writes the text "null" here
		// through String.format.
		req += String.format("<source state='PENDING' locationid=\"%s\" accountid=\"%s\"/>", cc_accgrp_el.getAttribute("id"), cc.accId );
		req += String.format("<target state='PENDING' locationid=\"%s\" accountid='%s'/>", mac.getAttribute("settlementgroup"), aac.id);
		req += "<providerRequest/>";
		req += "<providerResponse/>";
		req += "</ExternalTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "New Card Dep");

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

		D.d.async.cardListener = this;

	}

	/**
	 * Withdrawal to a saved Checkout card. The source and target are swapped compared with
	 * DepositCheckOutCard, and type "wd" makes gotServerObject report Complete from the reply.
	 */
	public void WithdrawCheckOutCard(CCard cc, double amount) {

		Log.i(N, "Alias Wd");

		type = "wd";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return;
		}


		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "Checkout");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return;
		}

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return;
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req3</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		req += String.format("<ExternalTransfer approvalState=\"NOTREQUIRED\" assetid=\"%s\" id=\"0\" initiator=\"SERVER\" label=\"Checkout\" method=\"mc\" provider=\"Checkout\" providerState=\"PENDING\" state=\"PENDING\" transferId=\"CHECKOUT001\" transferamount=\"%s\">", aac.assetId, amount_str);
		req += String.format("<source state='PENDING' locationid=\"%s\" accountid='%s'/>", mac.getAttribute("settlementgroup"), aac.id );
		req += String.format("<target state='PENDING' locationid=\"%s\" accountid=\"%s\"/>", cc_accgrp_el.getAttribute("id"), cc.accId);
		req += "<providerRequest/>";
		req += "<providerResponse/>";
		req += "</ExternalTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "New Card Dep");

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

		D.d.async.cardListener = this;

	}

	/**
	 * Deposits from a saved card element. Only the security code goes in the request, and the
	 * element id identifies the card account.
	 */
	public void DepositCard(Element cel, String ccv, double amount) {

		Log.i(N, "Alias Deposit");

		type = "deposit";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return;
		}
		Log.i(N, String.format(" - to asset account %s - %s", aac.id, aac.name) );

		// The trading group is only checked for presence here; a missing one still aborts the
		// deposit.
		Element tgel = D.d.accessTree.CurrentTradingGroup();
		if ( tgel == null) {
			Log.i(N, " - no trading group of current type found?!");
			return;
		}

		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "CreditCards");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return;
		}
		Log.i(N, " - got CC account group - " + cc_accgrp_el.getAttribute("id") );

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return;
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req1</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		// Apart from the security code, the card is identified only by cel's id on the source, not
		// by its number or expiry.
		req += String.format("<CreditCardTransfer id=\"0\" assetid=\"%s\" transferamount='%s' state='PENDING' securityCode='%s'>", aac.assetId, amount_str, xmlAttr(ccv));
		req += String.format("<source state='PENDING' amount='%s' locationid='%s' accountid='%s'/>", amount_str, cc_accgrp_el.getAttribute("id"), cel.getAttribute("id") );
		req += String.format("<target state='PENDING' amount='%s' locationid=\"%s\" accountid='%s'/>", amount_str, mac.getAttribute("settlementgroup"), aac.id);
		req += "</CreditCardTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "Alias Dep");

		ServerObject so = new ServerObject();
		so.verbose = false;
		so.printXml = false;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

		D.d.async.cardListener = this;



	}

	/**
	 * Withdraws to the saved card element cel, with the margin account side as the source.
	 */
	public void WdCard(Element cel, double amount) {

		Log.i(N, "Alias Wd");

		type = "wd";

		AssetAccount aac = D.d.accessTree.CurrentAssetAccount();
		if ( aac == null) {
			Log.i(N, " - no asset accounts of current type found?!");
			return;
		}
		Log.i(N, String.format(" - to asset account %s - %s", aac.id, aac.name) );

		Element tgel = D.d.accessTree.CurrentTradingGroup();
		if ( tgel == null) {
			Log.i(N, " - no trading group of current type found?!");
			return;
		}

		Element cc_accgrp_el = Util.getFirstElementAtPath(D.d.accessTree.rootEl, "retval/AccountGroup" ,"name", "CreditCards");
		if ( cc_accgrp_el == null) {
			Log.i(N, " - did not find CC Account Group?!");
			return;
		}
		Log.i(N, " - got CC account group - " + cc_accgrp_el.getAttribute("id") );

		Element mac = D.d.accessTree.CurrentMarginAccount();
		if ( mac == null) {
			Log.i(N, " - did not find Margin Account?");
			return;
		}

		Log.i(N, String.format(" - got mg acc - %s - sg: %s", mac.getAttribute("id"), mac.getAttribute("settlementgroup") ) );

		String req = "";
		req += "<ServiceRequest>";
		req += "<id>req1</id>";
		req += "<service>services.FundsDesk</service>";
		req += "<method>initiateTransfer</method>";
		req += "<token>" + D.d.login.token + "</token>";

		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		DecimalFormat df = (DecimalFormat)nf;
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		df.setGroupingUsed(false);
		String amount_str = df.format(amount);

		// The security code is sent as the literal "null", matching what xmlAttr yields for a
		// missing code.
		req += String.format("<CreditCardTransfer id=\"0\" assetid=\"%s\" transferamount=\"%s\" state='PENDING' securityCode='%s'>", aac.assetId, amount_str, "null");
		req += String.format("<source state='PENDING' amount='%s' locationid='%s' accountid='%s'/>", amount_str, mac.getAttribute("settlementgroup"), aac.id );
		// The target names only the card element's id as its account, with no locationid.
		req += String.format("<target state='PENDING' amount='%s' accountid='%s'/>", amount_str, cel.getAttribute("id") );
		req += "</CreditCardTransfer>";
		req += "</ServiceRequest>";

		Log.i(N, "Alias Wd");

		ServerObject so = new ServerObject();
		so.verbose = true;
		so.printXml = true;
		so.soEventReceiver = this;
		so.GetFromMDS(req);

	}

	/////////// class functions /////////////////////////////////////////////////////////////

	@Override
	public void gotServerObject(Object _so, String _error) {

		ServerObject so = (ServerObject)_so;

		// Unhooks the receiver before anything else, so this ServerObject no longer refers back to
		// this object.
		so.soEventReceiver = null;

		if (_so == null || so.xmlDoc == null) {
			Log.e(N, "- no server object");
			return;
		}

		Log.i("", type+" result:");

		Util.printXmlDoc(so.xmlDoc);

		// A successful deposit does nothing here; its progress arrives later through the
		// AsyncCardEvent callbacks below.
		if ( type.equals("deposit") ) {
			if ( _error != null ) {
				// Dropping cardListener on a deposit error stops further async card events for the
				// failed deposit.
				D.d.async.cardListener = null;
				Log.i("", " - deposit error: " + _error);
				if ( listener != null )
					listener.Error(_error);
			}
		} else { /// wd

			if ( _error != null ) {
				Log.i("", " - wd error: " + _error);
				if ( listener != null )
					listener.Error(_error);

			} else {

				// On a successful withdrawal, Complete gets the id of the first
				// retval/ExternalTransfer. If there is no such element, the listener hears
				// nothing.
				Element transfer_el = Util.getFirstElementAtPath(so.xmlDoc, "retval/ExternalTransfer");

				if ( transfer_el != null ) {

					if ( listener != null )
						listener.Complete(transfer_el.getAttribute("id"));

				}
			}
		}


	}

	/////////// async functions /////////////////////////////////////////////////////////////

	@Override
	public void CheckOutAsyncEvent(Element tel) {

		// DOM getAttribute returns "" for a missing attribute, so the equals checks below cannot
		// meet a null.
		String redirect_url = tel.getAttribute("redirectURL");
		String providerState = tel.getAttribute("providerState");
		String state = tel.getAttribute("state");

		Log.i(N, providerState );
		Log.i(N, state );

		if (listener == null)
			return;

		// Branch order matters: providerState REDIRECT wins over any state, so SENT with REDIRECT
		// goes to CheckOutRedirect. Combinations not listed, such as RECEIVED with PENDING, call
		// nothing.
		if ( providerState.equals("REDIRECT") ) {

			listener.CheckOutRedirect(redirect_url);

		} else if ( state.equals("SENT") ) {

			listener.Sent();

		} else if ( state.equals("RECEIVED") && providerState.equals("COMPLETE") ) {

			String tid = tel.getAttribute("id");
			listener.Complete(tid);

		} else if ( providerState.equals("CANCELLED") ) {

			// Reached only for CANCELLED when none of the earlier conditions matched.
			listener.Error("Transfer could not be completed. Please check credit card details.");
		}

	}

	@Override
	public void UpdateTransferEl(Element tel) {

		Log.i("", "Update Transfer:");

		String state = tel.getAttribute("state");
		String providerState = tel.getAttribute("providerState");

		// Only a PENDING transfer with providerState REDIRECT is handled; every other update is
		// ignored.
		if ( state.equals("PENDING") && providerState.equals("REDIRECT") ) {

			String redirect_url = tel.getAttribute("redirectURL");

			String redirect_str = null;
			try {
				// Unlike CheckOutAsyncEvent, which passes redirectURL as it is, this path treats
				// it as Base64 and decodes the bytes as UTF-8.
				byte[] decode = Base64.decode(redirect_url);

				redirect_str = new String(decode, "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception from decoding leaves redirect_str null, which reaches the listener as
			// "Decode error" and no redirect.
			if (redirect_str == null) {
				if ( listener != null )
					listener.Error("Decode error");
				return;
			}

			Log.i("", "Redirect str:");
			Log.i("", redirect_str);

			if ( listener != null )
				listener.Redirect(redirect_str);

		}


	}

	@Override
	public void DeleteTransferEl(Element tel) {

		Log.i("", "Delete Transfer:");

		String providerState = tel.getAttribute("providerState");
		String state = tel.getAttribute("state");

		// Only a transfer that is both CANCELLED and FAILED is treated as an error; it also
		// unregisters this object from async card events.
		if ( providerState.equals("CANCELLED") && state.equals("FAILED") ) {

			D.d.async.cardListener = null;

			if ( listener != null )
				listener.Error("Transfer could not be completed. Please check credit card details.");

		}

	}

}
