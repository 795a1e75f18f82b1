/*
 * Asks the ArchiveDesk service for a page of order history and passes the result to a listener.
 * GetOrderHistory stores the time range, sort order and page size, then Get builds a request for
 * the current trading group with the login token. It sends that request through a new
 * ServerObject. The reply comes back through gotServerObject, which keeps the response document in
 * xmlDoc and tells eventReceiver whether the call failed.
 */
package com.landavex.SonarMarkets.Models.History;

import android.util.Log;

import com.landavex.SonarMarkets.Models.D;
import com.landavex.SonarMarkets.Util.ServerObject;
import com.landavex.SonarMarkets.Util.ServerObjectEvent;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrderHistory implements ServerObjectEvent {

    private String logTag = "OrderHistory";

    /**
     * Range bounds in milliseconds since the epoch, sent as they are for the start and end
     * criteria.
     */
    public long start;
    public long end;

    // response document, kept after the ServerObject is released
    public Document xmlDoc;

    public String error = null;

    /**
     * Told of each reply; with no receiver set, the result is only kept in xmlDoc.
     */
    public OrderHistoryEvent eventReceiver = null;

    String sortOrder;
    int nPerPage;

    private ServerObject so;

    public void GetOrderHistory(Date startDate, Date endDate, String sort, int nRecsPerPage) {
        start = startDate.getTime();
        end = endDate.getTime();
        sortOrder = sort;
        nPerPage = nRecsPerPage;

        Get();
    }

    /**
     * Uses start, end, sortOrder and nPerPage as last stored, so calling it again repeats the same
     * query; before any GetOrderHistory call, nPerPage is 0 and sortOrder is null.
     */
    public void Get() {

        Element cg = D.d.accessTree.CurrentTradingGroup();

        String requestBody = "<ServiceRequest>" +
                "<id>req1</id>" +
                "<service>services.ArchiveDesk</service>" +
                "<method>getOrderHistory</method>" +
                "<token>" + D.d.login.token + "</token>" +
                "<OrderHistoryCriteria " +
                "pagesize='" + Integer.toString(nPerPage) + "' " +
                "start='" + start + "' " +
                "end='" + end + "' " +
                "sortorder='" + sortOrder + "' " +
                "groupid='" + cg.getAttribute("id") + "' " +
                "/>" +
                "</ServiceRequest>";

        // the session token is masked in the log
        Log.w(logTag, "Request: " + requestBody.replace("<token>" + D.d.login.token + "</token>", "<token>***</token>"));

        // Each request gets a fresh ServerObject with this object as its callback target.
        so = new ServerObject();
        so.verbose = true;
        so.soEventReceiver = this;
        so.GetFromMDS(requestBody);
    }

    @Override
    public void gotServerObject(Object obj, String err) {
        Log.i(logTag, "Got server object...");

        // On error, xmlDoc keeps its previous value and the ServerObject field is not cleared.
        if(err != null) {
            Log.e(logTag, "Error: " + err);
            if(eventReceiver != null)
                eventReceiver.GotOrderHistory(err);
            return;
        }

        // The document is copied out before the ServerObject is dropped, since this field then
        // holds the only reference.
        xmlDoc = so.xmlDoc;
        so = null;

        if(eventReceiver != null)
            eventReceiver.GotOrderHistory(null);
    }
}
