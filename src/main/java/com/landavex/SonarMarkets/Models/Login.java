/*
 * Chains the login steps through callbacks. Each response handler checks cancelled, stops through
 * Fail on an error, and otherwise creates or fetches the next loader in D.d, makes itself that
 * loader's event receiver and starts it. The LOAuth client persists between calls, so the code
 * variant of doLogin relies on an earlier doLogin having created it. Logout and Cancel can be
 * called at any point.
 */
package com.landavex.SonarMarkets.Models;

import android.util.Log;

import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import org.w3c.dom.Element;

import java.util.List;

/**
 * Signs in through LOAuth, then loads the session in a fixed order: login context, access tree,
 * config and accounts, conversion listings, category groups, watchlists, cards and the rates
 * session. loginEventReceiver gets one loginResponse: null when all of it has loaded, else the
 * first error.
 */
public class Login implements LOAuthEvent, ServerObjectEvent, AccessTreeEvent, ConfigEvent,
		ConversionListingsEvent, CategoryGroupsEvent, WatchListsEvent, RatesEvent {
	private String logTag = "Login";

	public boolean loggedIn = false;
	public LoginEvent loginEventReceiver = null;
	public LOAuth oauth = null;

	/**
	 * Copied from oauth.tokenStr once the sign-in succeeds, then sent in the refreshContext and
	 * logout requests.
	 */
	public String token = null;
	public String personId = "";
	public String personNationality = "";
	public boolean actorGroupIsAPPROPRIATE = false;

	/**
	 * Set by Cancel and cleared at the start of each doLogin. Each step handler returns early
	 * while it is set, so a late server reply cannot start the next step.
	 */
	boolean cancelled = false;
	/**
	 * Holds the refreshContext request so gotServerObject can read its xmlDoc; it is cleared once
	 * the context has been parsed.
	 */
	ServerObject so;

	public void doLogin(String username, String password)
	{
		cancelled = false;
		// one LOAuth for the whole session: the code step, Set2FA and PostPH reuse its client and token
		if (oauth == null)
			oauth = new LOAuth();
		oauth.oauthListener = this;
		oauth.LoginUser(username, password);
	}

	public void doLogin(String username, String password, String code)
	{
		cancelled = false;
		if (oauth == null)
		{
			// With no earlier sign-in there is no client to send the code through, so a plain
			// sign-in starts and the code is not used.
			doLogin(username, password);
			return;
		}
		oauth.oauthListener = this;
		oauth.LoginUser(username, password, code);
	}

	public void Cancel()
	{
		Log.i(logTag, "Cancelled");
		cancelled = true;
		// Dropping the receiver as well as setting the flag keeps a step already in progress from
		// reporting success.
		loginEventReceiver = null;
	}

	/**
	 * Ends the server session. Safe to call again: a second call finds no token and only reports.
	 */
	public void Logout()
	{
		loggedIn = false;
		if (token != null)
		{
			String sr = "<ServiceRequest><id>req1</id>" +
					"<service>services.LoginDesk</service><method>logout</method>" +
					"<token>" + token + "</token></ServiceRequest>";
			token = null;
			ServerObject lso = new ServerObject();
			lso.type = "logout";
			lso.GetFromMDS(sr);
		}
		if (loginEventReceiver != null)
			loginEventReceiver.didLogout();
	}

	void Fail(String error)
	{
		Log.e(logTag, "Login failed: " + error);
		loggedIn = false;
		// A cancelled login reports nothing, but loggedIn is still reset.
		if (!cancelled && loginEventReceiver != null)
			loginEventReceiver.loginResponse(error);
	}

	@Override
	public void OAuthLoginUserResponse(String error)
	{
		if (cancelled) return;
		if (error != null)
		{
			Fail(error);
			return;
		}
		token = oauth.tokenStr;
		// The PH login runs alongside the session steps; its result is only logged, in
		// PhLoginResponse.
		if (D.d.usePH)
			oauth.LoginPH();
		getLoginContext();
	}

	@Override
	public void OAuthSet2FAResponse(String error)
	{
	}

	@Override
	public void PhLoginResponse(String error)
	{
		Log.i(logTag, "PH login: " + error);
	}

	/**
	 * Asks for the person behind the token: its id, nationality, white label and actor groups.
	 */
	void getLoginContext()
	{
		String sr = "<ServiceRequest><id>req1</id>" +
				"<service>services.LoginDesk</service><method>refreshContext</method>" +
				"<token>" + token + "</token></ServiceRequest>";
		so = new ServerObject();
		so.type = "context";
		so.soEventReceiver = this;
		so.GetFromMDS(sr);
	}

	@Override
	public void gotServerObject(Object soReceived, String error)
	{
		if (cancelled) return;
		if (error != null)
		{
			Fail(error);
			return;
		}
		Element person = Util.getFirstElementAtPath(so.xmlDoc, "retval/Person");
		if (person == null)
		{
			Fail("Could not login");
			return;
		}
		personId = person.getAttribute("id");
		personNationality = person.getAttribute("nationality");
		D.d.serverWL = person.getAttribute("wl");
		// Any aypm value other than exactly "true", including a missing attribute (which DOM
		// returns as an empty string), leaves isAYPM false.
		D.d.isAYPM = person.getAttribute("aypm").equals("true");

		// Reset first because the same Login can run again. A single group whose name or type
		// matches is enough to set it.
		actorGroupIsAPPROPRIATE = false;
		List<Element> groups = Util.getElementsAtPath(so.xmlDoc, "dependencies/ActorGroup");
		for (Element g : groups)
			if (g.getAttribute("name").equals("APPROPRIATE") || g.getAttribute("type").equals("APPROPRIATE"))
				actorGroupIsAPPROPRIATE = true;
		so = null;

		D.d.accessTree = new AccessTree();
		D.d.accessTree.eventReceiver = this;
		D.d.accessTree.getAccessTree();
	}

	@Override
	public void getAccessTreeResponse(String errMsg)
	{
		if (cancelled) return;
		if (errMsg != null)
		{
			Fail(errMsg);
			return;
		}
		D.d.config = new Config();
		D.d.config.eventReceiver = this;
		D.d.config.getConfig();
	}

	@Override
	public void getConfigResponse(String err)
	{
		if (cancelled) return;
		if (err != null)
		{
			Fail(err);
			return;
		}
		// Both suspension checks come before SetupAccounts, so a suspended person gets that
		// specific error rather than "Could not login".
		if (D.d.config.isSuspended)
		{
			Fail("suspended");
			return;
		}
		if (D.d.config.isMigrationSuspended)
		{
			Fail("migrationSuspended");
			return;
		}
		D.d.config.SetupAccounts();
		if (D.d.config.accounts.isEmpty())
		{
			Fail("Could not login");
			return;
		}

		D.d.conversionListings = new ConversionListings();
		D.d.conversionListings.eventReceiver = this;
		D.d.conversionListings.getConversionListings();
	}

	@Override
	public void getConversionListingsResponse(String err)
	{
		if (cancelled) return;
		if (err != null)
		{
			Fail(err);
			return;
		}
		D.d.categoryGroups = new CategoryGroups();
		D.d.categoryGroups.eventReceiver = this;
		D.d.categoryGroups.getGroups();
	}

	@Override
	public void getCategoryGroupsResponse(String error)
	{
		if (cancelled) return;
		if (error != null)
		{
			Fail(error);
			return;
		}
		D.d.watchlists = new WatchLists();
		D.d.watchlists.eventReceiver = this;
		D.d.watchlists.getWatchlists();
	}

	@Override
	public void getWatchListsResponse(String error)
	{
		// Released before the cancel check, so WatchLists stops calling back here even when the
		// login was cancelled; the watchlists screen claims it for itself later.
		D.d.watchlists.eventReceiver = null;
		if (cancelled) return;
		if (error != null)
		{
			Fail(error);
			return;
		}
		// Cards are set up here with no callback of their own, after the watchlists and before the
		// rates login.
		D.d.cards.init();

		D.d.rates.eventReceiver = this;
		D.d.rates.login();
	}

	@Override
	public void ratesLoginResponse(String error)
	{
		// Released first, like the watchlists receiver, so later rate updates do not land in this
		// object's empty handlers.
		D.d.rates.eventReceiver = null;
		if (cancelled) return;
		if (error != null)
		{
			Fail(error);
			return;
		}
		// loggedIn becomes true only here, after every earlier step has succeeded.
		loggedIn = true;
		Log.i(logTag, "Logged in");
		if (loginEventReceiver != null)
			loginEventReceiver.loginResponse(null);
	}

	@Override
	public void subscribeToRatesResponse(String error)
	{
	}

	@Override
	public void getRatesResponse(String error)
	{
	}

	@Override
	public void AddItemResponse(String error)
	{
	}

	@Override
	public void RemoveItemResponse(String error)
	{
	}

	@Override
	public void RemoveWatchlistResponse(String error)
	{
	}

	@Override
	public void CreateWatchlistResponse(String error)
	{
	}

	@Override
	public void RenameWatchlistResponse(String error)
	{
	}
}
