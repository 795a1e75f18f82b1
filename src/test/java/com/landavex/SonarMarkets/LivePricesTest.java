/*
 * Logs in, then watches the shared model in D.d as prices and other records arrive without further
 * calls from the test. The helper rate blocks until a listing has a priced rate, and later waits
 * compare fields of that same Rate object, so ticks are expected to update it in place. Other
 * tests follow a position's open P&L into the account summary and check slippage and market-status
 * records. Two session tests cover the app's own sessions: one ended by the server, which must
 * show Session Expired, and one ended by logout, which must stop all polling, as read from the
 * server's request log.
 */
package com.landavex.SonarMarkets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Models.Listing;
import com.landavex.SonarMarkets.Models.Position;
import com.landavex.SonarMarkets.Models.Rate;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;

/** Prices and async updates from the stand-in (stubs/server) once logged in. */
@RunWith(RobolectricTestRunner.class)
public class LivePricesTest {
    /**
     * Waits for both a non-null rate and a positive sell price, because a rate object with no
     * price yet cannot stand in for a tick. The lookup is repeated after the wait so the caller
     * gets the current object.
     */
    static Rate rate(String listingId) {
        Listing l = D.d.listingsById.get(listingId);
        Server.waitFor(() -> D.d.rates.rateForListing(l) != null && D.d.rates.rateForListing(l).sellPrice > 0);
        return D.d.rates.rateForListing(l);
    }

    @Test
    public void pricesArriveAndChangeBetweenTicks() {
        Server.main("alice", "alice123", false);
        Rate r = rate("5001");
        double bid = r.sellPrice;
        // The buy price must sit above the sell price, which means the spread is positive.
        assertTrue(r.buyPrice > r.sellPrice);
        // r is the object captured before the wait, so this succeeds only when a later tick writes
        // a new sell price into that same Rate.
        Server.waitFor(() -> r.sellPrice != bid);
    }

    @Test
    public void openPLFollowsThePriceOfAnOpenPosition() {
        SonarMarketsActivity a = Server.main("alice", "alice123", false).get();
        Rate r = rate("5001");
        Position p = D.d.accessTree.CurrentPosById("81001");
        // Waits until the position's P&L is marked valid and the summary shows some text, so the
        // next read is a real first value and not an empty field.
        Server.waitFor(() -> p.openPLIsValid && !MainScreenTest.text(a, R.id.accountSummaryOpenPL).isEmpty());
        String first = MainScreenTest.text(a, R.id.accountSummaryOpenPL);
        double bid = r.sellPrice;
        // Both conditions are needed: the price must move and the displayed open P&L must also
        // change, which shows the summary follows the ticks.
        Server.waitFor(() -> r.sellPrice != bid && !MainScreenTest.text(a, R.id.accountSummaryOpenPL).equals(first));
        p.calcOpenPL();
        // Recalculating first makes openPL match the sell price just read. For example, a sell
        // price of 15000 gives (15000 - 14900) * 2 = 200.
        assertEquals((r.sellPrice - 14900) * 2, p.openPL, 1e-6);
    }

    @Test
    public void asyncRecordsReachTheModel() {
        Server.main("alice", "alice123", false);
        // The rule with id 1651 arrives asynchronously, and the slippage check below reads it only
        // after UpdateMarketStatus.
        Server.waitFor(() -> D.d.MRR.rulesById.get("1651") != null);
        Listing dax = D.d.listingsById.get("5001");
        dax.UpdateMarketStatus();
        assertEquals(0.5, dax.getSlipageFactor(), 1e-9);

        Listing cocoa = D.d.listingsById.get("5007");
        Element schedule = D.d.elementsById.get("100003");
        // Uses identity and not equals, so only a newly delivered Element object ends the wait.
        Server.waitFor(() -> D.d.elementsById.get("100003") != schedule);
        cocoa.UpdateMarketStatus();
        String status = cocoa.marketStatusStr;
        Element changed = D.d.elementsById.get("100003");
        Server.waitFor(() -> D.d.elementsById.get("100003") != changed);
        cocoa.UpdateMarketStatus();
        assertNotEquals(status, cocoa.marketStatusStr);
        // Across two successive schedule records the status text must differ, and one of the two
        // must read "Market Closed". The joined pair is the message shown on failure.
        assertTrue(status + cocoa.marketStatusStr, (status + cocoa.marketStatusStr).contains("Market Closed"));
    }

    @Test
    public void aRatesSessionTheServerEndedLeadsToSessionExpired() {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        rate("5001");
        // Sends a Logout for user 7101 with the app's current rates session id, so the server ends
        // that session while the app is still polling it.
        Server.http("POST", "https://www.platform.example/demo/ss/client", "<request><userId>7101</userId><sessionId>"
                + D.d.rates.sessionId + "</sessionId><type>Logout</type></request>", null);
        Server.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        MainScreenTest.tapAlertButton("Session Expired");
        // Confirming the Session Expired alert must close the main screen.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void loggingOutEndsBothPolls() throws Exception {
        ActivityController<SonarMarketsActivity> c = Server.main("alice", "alice123", false);
        rate("5001");
        // Both ids are copied before logging out, so the search below does not depend on what
        // logout leaves in D.d.
        String token = D.d.login.token, ratesSession = D.d.rates.sessionId;
        c.get().onBackPressed();
        MainScreenTest.tapAlertButton("Logout?");
        // The first pause lets requests already in flight land in the log before the line count is
        // taken as the baseline.
        Server.idle(1000);
        int seen = Files.readAllLines(Paths.get(".tls/stand-in.log")).size();
        Server.idle(3000);
        List<String> after = Files.readAllLines(Paths.get(".tls/stand-in.log"));
        // Every line logged during the next three seconds must leave out both ids, which proves
        // that neither the session poll nor the rates poll kept running.
        for (String line : after.subList(seen, after.size()))
            assertFalse(line, line.contains(token) || line.contains(ratesSession));
    }
}
