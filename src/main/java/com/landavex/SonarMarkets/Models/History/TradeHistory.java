/*
 * Asks the ArchiveDesk service for a page of position history and passes the result to a listener.
 * GetTradeHistory stores the time range, sort order and page size, then Get sends a request for
 * the current margin account with the login token through a new ServerObject. When the reply
 * arrives, gotServerObject keeps the response document and its retval/CategoryGroup element. It
 * then tells eventReceiver whether the call failed.
 */
package com.landavex.SonarMarkets.Models.History;

import android.util.Log;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;
import com.landavex.SonarMarkets.Util.Util;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TradeHistory implements ServerObjectEvent {

    private String logTag = "TradeHistory";

    public long start;
    public long end;

    // response document, kept after the ServerObject is released
    public Document xmlDoc;
    /**
     * The retval/CategoryGroup element of the latest successful reply; an error leaves the
     * previous one in place.
     */
    Element rootEl;

    public String error = null;

    /**
     * Told of each reply; with no receiver set, the result is only kept in the fields.
     */
    public TradeHistoryEvent eventReceiver = null;

    String sortOrder;
    int nPerPage;

    private ServerObject so;

    public void GetTradeHistory(Date startDate, Date endDate, String sort, int nRecsPerPage) {
        start = startDate.getTime();
        end = endDate.getTime();
        sortOrder = sort;
        nPerPage = nRecsPerPage;

        Get();
    }

    /**
     * Sends the criteria as last stored, so calling it again repeats the same query with the same
     * range and page size.
     */
    public void Get() {

        // The id attribute of the current margin account goes into the request as groupid.
        Element cg = D.d.accessTree.CurrentMarginAccount();

        String requestBody = "<ServiceRequest><id>111</id>" +
                "<service>services.ArchiveDesk</service>" +
                "<method>getPositionHistory</method>" +
                "<token>" + D.d.login.token + "</token>" +
                "<PositionHistoryCriteria " +
                "pagesize='" + Integer.toString(nPerPage) + "' " +
                "start='" + start + "' " +
                "end='" + end + "' " +
                "sortorder='" + sortOrder + "' " +
                "groupid='" + cg.getAttribute("id") + "' " +
                "/>" +
                "</ServiceRequest>";

        // the session token is masked in the log
        Log.w(logTag, "Request: " + requestBody.replace("<token>" + D.d.login.token + "</token>", "<token>***</token>"));

        // A fresh ServerObject for each request, with this object as its callback target.
        so = new ServerObject();
        so.verbose = true;
        so.soEventReceiver = this;
        so.GetFromMDS(requestBody);
    }

    @Override
    public void gotServerObject(Object obj, String err) {
        Log.i(logTag, "Got server object...");

        // On error, nothing is stored and the ServerObject field is not cleared; the receiver gets
        // only the error text.
        if(err != null) {
            Log.e(logTag, "Error: " + err);
            if(eventReceiver != null)
                eventReceiver.GotTradeHistory(err);
            return;
        }

        // Both rootEl and xmlDoc are taken from the ServerObject before it is released.
        rootEl = Util.getFirstElementAtPath(so.xmlDoc, "retval/CategoryGroup");
        xmlDoc = so.xmlDoc;
        so = null;

        if(eventReceiver != null)
            eventReceiver.GotTradeHistory(null);
    }
}
