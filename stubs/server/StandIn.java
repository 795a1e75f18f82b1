/*
 * Stand-in for the broker's servers, which can't be had here: one HTTPS server on this machine that
 * answers for all the hosts the app calls (www.platform.example, www.trading-server.example,
 * broker.example, www.broker.example, www.rates-service.example), routing by path. Its state is loaded
 * from data.xml beside it and changed only by requests and its own clock.
 * The sign-in part (/auth, /tfa) is a plain stand-in for the broker's sign-in service: it checks the
 * data file's passwords and login codes and hands out a token.
 *   java -cp target/stand-in StandIn .tls/server.p12 changeit 443 stubs/server/data.xml
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StandIn {
    static Document data;
    static Element reference;
    static final Map<String, Element> users = new LinkedHashMap<>();
    static final Map<String, AuthFlow> authFlows = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, RatesSession> ratesSessions = new HashMap<>();
    static final List<String> appLog = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    /** One sign-in in progress, bound to the cookie set on its first request. */
    static class AuthFlow {
        String env, state;
        Element pendingUser;
    }

    /** A logged-in session: the token, its user and system, and the records waiting for its async poll. */
    static class Session {
        String token, env;
        Element user;
        final ArrayDeque<String> queue = new ArrayDeque<>();
    }

    /** A rates session, tied to the login session it was opened in, with what it has subscribed. */
    static class RatesSession {
        String id;
        Session session;
        final Map<String, Subscription> subs = new LinkedHashMap<>();
    }

    static class Subscription {
        boolean dob;
        long lastTick = -1;
        final Map<Long, Boolean> grans = new LinkedHashMap<>();   // granularity -> history already sent
    }

    /** A listing's price: a seeded random walk of the mid, one step a second of the stand-in's clock. */
    static class Feed {
        String id;
        int precision;
        double mid, spread, step, previousClose, high, low;
        long tick;
        Random rnd;
        final List<Double> mids = new ArrayList<>();          // the mid of each second since the start
        final Map<Long, List<Double>> before = new HashMap<>(); // per granularity, closes of the periods before the start

        void advance() {
            long now = (System.currentTimeMillis() - started) / 1000;
            if (mids.isEmpty()) mids.add(mid);
            while (tick < now) {
                tick++;
                mid = Math.max(step, mid + step * (rnd.nextBoolean() ? 1 : -1) * (0.5 + rnd.nextDouble()));
                high = Math.max(high, mid);
                low = Math.min(low, mid);
                mids.add(mid);
            }
        }

        /** Mid of the period k periods before the start's period, from a walk seeded by listing and granularity. */
        double midBefore(long gran, int k) {
            List<Double> l = before.computeIfAbsent(gran, g -> new ArrayList<>(List.of(previousClose)));
            Random r = new Random(Long.parseLong(id) * 1000003 + gran + l.size());
            while (l.size() <= k)
                l.add(Math.max(step, l.get(l.size() - 1) + step * Math.sqrt(gran / 1000.0) * r.nextGaussian() * 0.3));
            return l.get(k);
        }

        /** The candles of the last `limit` periods up to `to` (ms), built from the same prices as the quotes. */
        String candles(long gran, int limit, long to) {
            StringBuilder sb = new StringBuilder("<gran val='" + gran + "'>");
            long startPeriod = started / gran;
            for (long p = to / gran - limit + 1; p <= to / gran; p++) {
                double o, h, l, c;
                if (p < startPeriod) {
                    int k = (int) (startPeriod - p);
                    o = midBefore(gran, k + 1);
                    c = midBefore(gran, k);
                    h = Math.max(o, c) + step;
                    l = Math.max(step / 2, Math.min(o, c) - step);
                } else {
                    int from = (int) Math.max(0, (p * gran - started) / 1000), until = (int) Math.min(mids.size() - 1, ((p + 1) * gran - started) / 1000);
                    if (from > until) continue;
                    o = p == startPeriod ? midBefore(gran, 1) : mids.get(from);
                    c = mids.get(until);
                    h = Math.max(o, c);
                    l = Math.min(o, c);
                    for (int i = from; i <= until; i++) { h = Math.max(h, mids.get(i)); l = Math.min(l, mids.get(i)); }
                }
                sb.append("<cs time='").append(p * gran).append("'")
                  .append(" oa='").append(round(o + spread / 2)).append("' ha='").append(round(h + spread / 2))
                  .append("' la='").append(round(l + spread / 2)).append("' ca='").append(round(c + spread / 2))
                  .append("' ob='").append(round(o - spread / 2)).append("' hb='").append(round(h - spread / 2))
                  .append("' lb='").append(round(l - spread / 2)).append("' cb='").append(round(c - spread / 2)).append("'/>");
            }
            return sb.append("</gran>").toString();
        }

        double bid() { return round(mid - spread / 2); }
        double ask() { return round(bid() + spread); }
        double round(double v) { return new BigDecimal(v).setScale(precision, RoundingMode.HALF_UP).doubleValue(); }
        String quoteId(String side) { return "Q" + id + "-" + tick + side; }
    }

    static final long started = System.currentTimeMillis();
    static final Map<String, Feed> feeds = new HashMap<>();

    static Feed feed(String listingId) {
        Feed f = feeds.get(listingId);
        if (f != null) f.advance();
        return f;
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : ".tls/server.p12";
        char[] pass = (args.length > 1 ? args[1] : "changeit").toCharArray();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        String dataFile = args.length > 3 ? args[3] : "stubs/server/data.xml";

        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile));
        reference = first(data.getDocumentElement(), "reference");
        for (Element u : children(first(data.getDocumentElement(), "users"), "User"))
            users.put(u.getAttribute("name"), u);
        for (Element u : users.values())
            for (Element a : children(u, "Account"))
                for (Element e : children(a, "Event"))
                    if (e.hasAttribute("daysago"))
                        e.setAttribute("time", String.valueOf(started - Long.parseLong(e.getAttribute("daysago")) * 86400000L));
        for (Element p : children(first(data.getDocumentElement(), "prices"), "Price")) {
            Feed f = new Feed();
            f.id = p.getAttribute("l");
            f.precision = Integer.parseInt(byId(reference, f.id).getAttribute("precision"));
            f.mid = f.previousClose = f.high = f.low = Double.parseDouble(p.getAttribute("mid"));
            f.spread = Double.parseDouble(p.getAttribute("spread"));
            f.step = Double.parseDouble(p.getAttribute("step"));
            f.rnd = new Random(Long.parseLong(f.id));
            feeds.put(f.id, f);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("StandIn listening on https://127.0.0.1:" + port + " with " + users.size() + " users");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String[] parts = path.split("/");
            String env = parts.length > 1 ? parts[1] : "";
            synchronized (StandIn.class) {
                clock();
                System.out.println(ex.getRequestMethod() + " " + path + " " + (path.endsWith("/auth") ? "" : body.replaceAll("\\s+", " ")));
                if (path.endsWith("/as/auth") || path.endsWith("/ph/auth"))
                    reply(ex, 200, "text/plain", "Signed in");
                else if (path.endsWith("/auth"))
                    auth(ex, env, body);
                else if (path.endsWith("/as/ria-async"))
                    reply(ex, 200, "application/xml", async(parse(body)));
                else if (path.endsWith("/as/ria")) {
                    Element req = parse(body);
                    if (first(req, "token") == null && cookie(ex, "JSESSIONID") != null) {
                        Element t = req.getOwnerDocument().createElement("token");
                        t.setTextContent(cookie(ex, "JSESSIONID"));
                        req.appendChild(t);
                    }
                    if (sessions.containsKey(text(req, "token")))
                        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + text(req, "token") + "; Path=/");
                    reply(ex, 200, "application/xml", mds(env, req));
                } else if (path.endsWith("/checkout/pay"))
                    reply(ex, 200, "text/html", pay(form(ex.getRequestURI().getRawQuery()).get("id")));
                else if (path.endsWith("/ams/proxy/WithdrawalRequest"))
                    reply(ex, 200, "text/plain", withdrawalRequest(form(body)));
                else if (path.endsWith("/ph/getStudy")) {
                    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                    Feed f = feed(q.get("listingid"));
                    reply(ex, 200, "application/xml", f == null ? error("Unknown product") : "<csd l='" + f.id + "' type='image'>"
                            + f.candles(Long.parseLong(q.get("granularity")), Integer.parseInt(q.get("limit")), Long.parseLong(q.get("to"))) + "</csd>");
                } else if (path.endsWith("/ss/client"))
                    reply(ex, 200, "application/xml", rates(parse(body)));
                else if (path.endsWith("/riskWarning.txt"))
                    reply(ex, 200, "text/plain", "{\"CySec\":\"" + first(data.getDocumentElement(), "riskWarning").getAttribute("CySec") + "\"}");
                else if (path.endsWith("/applog")) {
                    appLog.add(body);
                    System.out.println("applog: " + body);
                    reply(ex, 200, "text/plain", "OK");
                } else
                    reply(ex, 404, "text/plain", "no such path: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    // ---- sign-in (stand-in for the broker's sign-in service) ----

    static void auth(HttpExchange ex, String env, String body) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String redirect = query.getOrDefault("redirect_uri", "");
        String cookie = cookie(ex, "AUTHFLOW");
        if (ex.getRequestMethod().equals("GET")) {
            AuthFlow flow = new AuthFlow();
            flow.env = env;
            flow.state = query.get("state");
            String id = newId();
            authFlows.put(id, flow);
            ex.getResponseHeaders().add("Set-Cookie", "AUTHFLOW=" + id + "; Path=/");
            reply(ex, 200, "text/html", "<html><body>Sign in</body></html>");
            return;
        }
        AuthFlow flow = cookie == null ? null : authFlows.get(cookie);
        Map<String, String> f = form(body);
        String location;
        if (flow == null || !flow.env.equals(env)) {
            location = redirect + "?loginError=errorInvalidLogin";
        } else if (f.containsKey("pin")) {
            if (flow.pendingUser == null)
                location = redirect + "?loginError=ErrorAccountNotPending";
            else if (!flow.pendingUser.getAttribute("pin").equals(f.get("pin")))
                location = redirect + "?loginError=ErrorInvalidCode";
            else {
                location = redirect + "?oauth_token=" + newSession(flow.pendingUser, env).token + "&state=" + flow.state;
                authFlows.remove(cookie);
            }
        } else {
            Element user = users.get(f.get("user"));
            if (user == null || !user.getAttribute("password").equals(f.get("pwd")) || !user.getAttribute("env").equals(env)) {
                location = redirect + "?loginError=errorInvalidLogin";
            } else if (user.hasAttribute("pin")) {
                flow.pendingUser = user;
                location = redirect + "?requirePin=true&state=" + flow.state;
            } else {
                location = redirect + "?oauth_token=" + newSession(user, env).token + "&state=" + flow.state;
                authFlows.remove(cookie);
            }
        }
        ex.getResponseHeaders().add("Location", location);
        reply(ex, 302, "text/plain", "Moved");
    }

    /** A new login ends the user's older sessions: their next request answers "Not logged in". */
    static Session newSession(Element user, String env) {
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); )
            if (it.next().user == user) it.remove();
        Session s = new Session();
        s.token = newId();
        s.user = user;
        s.env = env;
        sessions.put(s.token, s);
        for (Element rule : children(first(data.getDocumentElement(), "rules"), "MarginRateRule"))
            s.queue.add(record("CREATE", rule));
        return s;
    }

    static String record(String type, Element object) {
        try {
            return "<ObjectRecord recordtype='" + type + "'>" + xml(object) + "</ObjectRecord>";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Queues a record for every session of this user (every session at all when user is null). */
    static void queue(Element user, String type, Element object) {
        for (Session s : sessions.values())
            if (user == null || s.user == user) s.queue.add(record(type, object));
    }

    /** The stand-in's clock: opens and closes the schedules of the data file's ScheduleClocks. */
    static void clock() {
        triggerOrders();
        long second = (System.currentTimeMillis() - started) / 1000;
        for (Element c : children(data.getDocumentElement(), "ScheduleClock")) {
            long open = Long.parseLong(c.getAttribute("open")), closed = Long.parseLong(c.getAttribute("closed"));
            String status = second % (open + closed) < open ? "OPEN" : "CLOSED";
            Element schedule = byId(reference, c.getAttribute("schedule"));
            Element ls = first(schedule, "ListingStatus");
            if (!ls.getAttribute("status").equals(status)) {
                ls.setAttribute("status", status);
                queue(null, "UPDATE", schedule);
            }
        }
    }

    static void endSession(Session s) {
        sessions.remove(s.token);
        ratesSessions.values().removeIf(r -> r.session == s);
    }

    // ---- as/ria: the MDS services ----

    static String mds(String env, Element req) throws Exception {
        String service = text(req, "service"), method = text(req, "method");
        Session s = sessions.get(text(req, "token"));
        if (s == null || !s.env.equals(env))
            return error("Not logged in");
        Element user = s.user;
        String call = service + "." + method;
        switch (call) {
            case "services.LoginDesk.refreshContext": {
                StringBuilder deps = new StringBuilder();
                for (String g : user.getAttribute("actorgroups").split(","))
                    deps.append(xml(byId(reference, g)));
                return response("<Person id='" + user.getAttribute("person") + "' username='" + user.getAttribute("name")
                        + "' nationality='" + user.getAttribute("nationality") + "' wl='" + user.getAttribute("wl")
                        + "' aypm='" + user.getAttribute("aypm") + "'/>", deps.toString());
            }
            case "services.LoginDesk.logout":
                endSession(s);
                return response("", "");
            case "services.AccountDesk.getAccessTree":
                return response(accessTree(user), xmlChildren(reference));
            case "services.FrontDesk.getConfig": {
                StringBuilder sb = new StringBuilder();
                for (Element g : children(user, "ConfigGroup")) sb.append(xml(g));
                return response(sb.toString(), "");
            }
            case "services.FrontDesk.updateConfig": {
                Element in = first(req, "ConfigGroup");
                Element el = first(in, "element");
                setConfig(user, in.getAttribute("name"), el.getAttribute("key"), el.getAttribute("value"));
                return response("", "");
            }
            case "services.ProductDesk.getConversionListings": {
                StringBuilder sb = new StringBuilder();
                for (Element l : children(reference, "OutRightListing")) sb.append(xml(l));
                return response(sb.toString(), "");
            }
            case "services.ProductDesk.getCategoryGroups":
                return response(xml(byId(data.getDocumentElement(), text(first(req, "IntegerType"), "id"))), "");
            case "services.WatchlistDesk.getWatchlists": {
                StringBuilder sb = new StringBuilder("<WatchlistGroup><members>");
                StringBuilder deps = new StringBuilder();
                List<String> shipped = new ArrayList<>();
                for (Element g : children(user, "WatchlistGroup")) {
                    sb.append(xml(g));
                    for (Element w : children(first(g, "members"), "Watchlist"))
                        for (Element i : children(w, "WatchlistItem"))
                            if (!shipped.contains(i.getAttribute("listingid"))) {
                                shipped.add(i.getAttribute("listingid"));
                                deps.append(xml(byId(reference, i.getAttribute("listingid"))));
                            }
                }
                return response(sb.append("</members></WatchlistGroup>").toString(), deps.toString());
            }
            case "services.ProductDesk.getListings":
                return listings(first(req, "ProductCriteria"));
            case "services.WatchlistDesk.createWatchlist":
            case "services.WatchlistDesk.updateWatchlist":
            case "services.WatchlistDesk.deleteWatchlist":
            case "services.WatchlistDesk.createWatchlistItem":
            case "services.WatchlistDesk.deleteWatchlistItem":
                return watchlist(user, method, req);
            case "services.ArchiveDesk.getOrderHistory":
            case "services.ArchiveDesk.getPositionHistory":
            case "services.ArchiveDesk.getTransferHistory":
                return history(user, method, first(req, method.replace("get", "") + "Criteria"));
            case "services.FundsDesk.initiateTransfer":
                return transfer(s, first(req, "Transfer") != null ? first(req, "Transfer") : first(req, "ExternalTransfer"));
            case "services.OrderDesk.placeOrder":
                return placeOrder(s, req);
            case "services.OrderDesk.modifyOrder":
                return modifyOrder(s, req, false);
            case "services.OrderDesk.cancelOrder":
                return modifyOrder(s, req, true);
            case "services.AccountDesk.updatePosition":
                return updatePosition(s, req);
            default:
                return error("Unknown request " + call);
        }
    }

    /** Categories of a listing: its own and every category above them in the category tree. */
    static List<String> categories(Element listing) {
        List<String> out = new ArrayList<>();
        for (Element c : children(first(listing, "categories"), "Category")) {
            String id = c.getAttribute("id");
            for (Element e = byId(data.getDocumentElement(), id); e != null && e.getParentNode() instanceof Element; e = (Element) e.getParentNode())
                if (!e.getAttribute("id").isEmpty() && !out.contains(e.getAttribute("id"))) out.add(e.getAttribute("id"));
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** Product search: text in symbol or name, in every included category and none of the excluded, one page. */
    static String listings(Element criteria) throws Exception {
        String text = criteria.getAttribute("name").toLowerCase();
        int size = Integer.parseInt(criteria.getAttribute("pagesize")), index = Integer.parseInt(criteria.getAttribute("index"));
        List<Element> found = new ArrayList<>();
        for (Element l : children(reference, null)) {
            if (!l.getNodeName().contains("Listing") || l.getNodeName().equals("OutRightListing")) continue;
            if (!l.getAttribute("name").toLowerCase().contains(text) && !l.getAttribute("symbol").toLowerCase().contains(text)) continue;
            List<String> cats = categories(l);
            boolean ok = true;
            for (Element c : children(first(criteria, "includes"), "Category")) ok &= cats.contains(c.getAttribute("id"));
            for (Element c : children(first(criteria, "excludes"), "Category")) ok &= !cats.contains(c.getAttribute("id"));
            if (ok) found.add(l);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = index; i < Math.min(found.size(), index + size); i++) sb.append(xml(found.get(i)));
        return "<ServiceResponse lastPage='" + (found.size() + size - 1) / size + "'><retval>" + sb + "</retval></ServiceResponse>";
    }

    /** Creates, renames and deletes the user's watchlists and their items; answers with the changed object's record. */
    static String watchlist(Element user, String method, Element req) throws Exception {
        Element in = first(req, method.endsWith("Item") ? "WatchlistItem" : "Watchlist");
        Element target = null, group = null;
        for (Element g : children(user, "WatchlistGroup")) {
            if (g.getAttribute("id").equals(in.getAttribute("parentid"))) group = g;
            Element f = byId(g, method.endsWith("Item") ? in.getAttribute("parentid") : in.getAttribute("id"));
            if (f != null) target = f;
        }
        switch (method) {
            case "createWatchlist": {
                if (group == null) return error("Watchlist group not found");
                Element w = data.createElement("Watchlist");
                w.setAttribute("id", nextId());
                w.setAttribute("name", in.getAttribute("name"));
                w.setAttribute("editable", "true");
                first(group, "members").appendChild(w);
                return response(record("CREATE", w), "");
            }
            case "createWatchlistItem": {
                if (target == null) return error("Watchlist not found");
                Element l = byId(reference, in.getAttribute("listingid"));
                if (l == null) return error("Unknown product");
                boolean mfList = target.getAttribute("name").equals("Mini Futures"), mf = l.getAttribute("policyid").equals("120001");
                if (mfList != mf)
                    return error(mf ? "Mini Futures can only be added to the Mini Futures watchlist" : "Only Mini Futures can be added to this watchlist");
                for (Element i : children(target, "WatchlistItem"))
                    if (i.getAttribute("listingid").equals(l.getAttribute("id"))) return error("The product is already in this watchlist");
                Element i = data.createElement("WatchlistItem");
                i.setAttribute("id", nextId());
                i.setAttribute("listingid", l.getAttribute("id"));
                i.setAttribute("parentid", target.getAttribute("id"));
                target.appendChild(i);
                return response(record("CREATE", i), xml(l));
            }
        }
        if (target == null) return error("Watchlist not found");
        if (!target.getAttribute("editable").equals("true") && !method.endsWith("Item")) return error("This watchlist cannot be changed");
        switch (method) {
            case "updateWatchlist":
                target.setAttribute("name", in.getAttribute("name"));
                Element copy = (Element) target.cloneNode(false);
                return response(record("UPDATE", copy), "");
            case "deleteWatchlist":
                target.getParentNode().removeChild(target);
                return response(record("DELETE", (Element) target.cloneNode(false)), "");
            default: {
                Element item = byId(target, in.getAttribute("id"));
                if (item == null) return error("The product is not in this watchlist");
                target.removeChild(item);
                return response(record("DELETE", item), "");
            }
        }
    }

    static void setConfig(Element user, String group, String key, String value) {
        Element g = null;
        for (Element c : children(user, "ConfigGroup"))
            if (c.getAttribute("name").equals(group)) g = c;
        if (g == null) {
            g = data.createElement("ConfigGroup");
            g.setAttribute("name", group);
            user.insertBefore(g, user.getFirstChild());
        }
        Element el = null;
        for (Element e : children(g, "element"))
            if (e.getAttribute("key").equals(key)) el = e;
        if (el == null) {
            el = data.createElement("element");
            el.setAttribute("key", key);
            g.appendChild(el);
        }
        el.setAttribute("value", value);
    }

    /** The user's accounts as the app's access tree: trading group, margin account, asset account and margin group of each. */
    static String accessTree(Element user) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Element a : children(user, "Account")) {
            String id = a.getAttribute("id"), type = a.getAttribute("type");
            sb.append("<TradingGroup id='").append(a.getAttribute("tg")).append("' name='").append(type)
              .append("' accountid='").append(id).append("' configid='").append(type.equals("CFD") ? "4001" : "4002")
              .append("'><orders><current>");
            for (Element o : children(a, "EntryOrder")) sb.append(xml(o));
            sb.append("</current></orders></TradingGroup>");
            sb.append("<MarginAccount id='").append(a.getAttribute("ma")).append("' name='").append(type)
              .append("' accountid='").append(id).append("' configid='4011' creditpolicyid='4501' settlementgroup='")
              .append(a.getAttribute("mg")).append("'><positions>");
            for (Element p : children(a, "Position")) sb.append(xml(p));
            sb.append("</positions></MarginAccount>");
            sb.append(assetAccount(a));
            for (Element c : children(a, "Card")) sb.append(xml(card(c, a)));
            sb.append("<MarginGroup id='").append(a.getAttribute("mg")).append("' accountid='").append(id)
              .append("' capitalExpenditure='0'/>");
        }
        sb.append("<AccountGroup id='3501' name='Checkout' locationid='3502'/><AccountGroup id='3601' name='CreditCards' locationid='3602'/>");
        return sb.toString();
    }

    static String assetAccount(Element a) {
        Element cur = byId(reference, a.getAttribute("currency"));
        return "<AssetAccount id='" + a.getAttribute("aa") + "' name='" + cur.getAttribute("isocode") + "' accountid='"
                + a.getAttribute("id") + "' assetid='" + a.getAttribute("currency") + "' amount='" + a.getAttribute("amount")
                + "' creationtime='" + a.getAttribute("creationtime") + "' modifiedtime='" + a.getAttribute("modifiedtime")
                + "'><stats fundsin='" + a.getAttribute("fundsin") + "' fundsout='" + a.getAttribute("fundsout") + "'/></AssetAccount>";
    }

    // ---- trading ----

    static long ids = 90000000;

    static String nextId() { return String.valueOf(++ids); }

    static double num(Element e, String attr) {
        String v = e == null ? "" : e.getAttribute(attr);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static Element accountByTradingGroup(Element user, String tg) {
        for (Element a : children(user, "Account"))
            if (a.getAttribute("tg").equals(tg)) return a;
        return null;
    }

    static Element positionById(Element user, String id) {
        for (Element a : children(user, "Account"))
            for (Element p : children(a, "Position"))
                if (p.getAttribute("id").equals(id)) return p;
        return null;
    }

    /** Open when the global schedule and the listing's schedule say OPEN and today's hours hold now. */
    static boolean marketOpen(Element listing) {
        for (String id : new String[] {"100000", listing.getAttribute("scheduleid")}) {
            Element schedule = byId(reference, id);
            if (schedule == null || !first(schedule, "ListingStatus").getAttribute("status").equals("OPEN")) return false;
            java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Berlin"));
            Element day = byId(reference, schedule.getAttribute(now.getDayOfWeek().name().toLowerCase()));
            boolean inSession = false;
            for (Element session : children(day, "TradingSession"))
                for (Element range : children(session, "TimeRange")) {
                    int minute = now.getHour() * 60 + now.getMinute();
                    Element from = first(range, "start"), to = first(range, "end");
                    if (minute >= num(from, "hour") * 60 + num(from, "minute") && minute <= num(to, "hour") * 60 + num(to, "minute"))
                        inSession = true;
                }
            if (!inSession) return false;
        }
        return true;
    }

    /** An amount in one currency in another, at the mid of a conversion listing. */
    static double convert(double amount, String from, String to) {
        if (from.equals(to)) return amount;
        for (Element l : children(reference, "OutRightListing")) {
            if (l.getAttribute("baseid").equals(from) && l.getAttribute("quoteid").equals(to)) return amount * feed(l.getAttribute("id")).mid;
            if (l.getAttribute("baseid").equals(to) && l.getAttribute("quoteid").equals(from)) return amount / feed(l.getAttribute("id")).mid;
        }
        throw new IllegalStateException("no conversion from " + from + " to " + to);
    }

    /** P/L in the account's currency of `units` (signed) bought or sold at `entry` and closed at `exit`. */
    static double pl(Element listing, double units, double entry, double exit, Element account) {
        double inQuote = (exit - entry) * units * num(listing, "lotsize") / num(listing, "plunits");
        return convert(inQuote, listing.getAttribute("quoteid"), account.getAttribute("currency"));
    }

    static double closePrice(Element position) {
        Feed f = feed(position.getAttribute("listingid"));
        return num(position, "baseunits") > 0 ? f.bid() : f.ask();
    }

    /** Cash, open P/L and margin of an account at the current prices: what it has left for new margin. */
    static double marginAvailable(Element account) {
        double value = num(account, "amount"), used = 0;
        for (Element p : children(account, "Position")) {
            Element l = byId(reference, p.getAttribute("listingid"));
            double units = num(p, "baseunits");
            value += pl(l, units, Math.abs(num(p, "quoteunits") / units), closePrice(p), account);
            used += num(p, "marginUsed");
        }
        return value - used;
    }

    static void level(Element parent, String name, double price) {
        Element old = first(parent, name);
        if (old != null) parent.removeChild(old);
        Element e = data.createElement(name);
        e.setAttribute("type", "ABSOLUTE");
        e.setAttribute("price", String.valueOf(price));
        e.setAttribute("value", String.valueOf(price));
        parent.insertBefore(e, parent.getFirstChild());
    }

    /** Stop and profit levels must lie on the right side of the price the position would close at, far enough from it. */
    static String checkLevels(Element listing, boolean isBuy, double closeAt, Double stop, Double profit) {
        double min = num(listing, "minstopdistance") * closeAt;
        if (stop != null && (isBuy ? stop > closeAt - min : stop < closeAt + min))
            return "Invalid stop loss level";
        if (profit != null && (isBuy ? profit < closeAt + min : profit > closeAt - min))
            return "Invalid take profit level";
        return null;
    }

    static Double levelOf(Element order, String name) {
        Element e = first(order, name);
        return e == null ? null : Double.valueOf(e.getAttribute(e.hasAttribute("value") ? "value" : "price"));
    }

    static String updatePosition(Session s, Element req) {
        Element in = first(req, "Position");
        Element p = positionById(s.user, in.getAttribute("id"));
        if (p == null) return error("Position not found");
        Element listing = byId(reference, p.getAttribute("listingid"));
        Double stop = levelOf(in, "stopLevel"), profit = levelOf(in, "profitLevel");
        String err = checkLevels(listing, num(p, "baseunits") > 0, closePrice(p), stop, profit);
        if (err != null) return error(err);
        if (stop != null) level(p, "stopLevel", stop);
        if (profit != null) level(p, "profitLevel", profit);
        queue(s.user, "UPDATE", p);
        return response("", "");
    }

    /** Checks an order's product, size and leverage; null when they are acceptable. */
    static String checkOrder(Element o, Element listing, Element target, boolean buy, double units, double leverage) {
        if (target != null)
            return units <= 0 || units > Math.abs(num(target, "baseunits")) + 1e-9 || (num(target, "baseunits") > 0) == buy ? "Invalid trade size" : null;
        double min = num(listing, buy ? "minlotlong" : "minlotshort"), max = num(listing, buy ? "maxlotlong" : "maxlotshort");
        if (units < min - 1e-9 || units > max + 1e-9)
            return "The trade size must be between " + min + " and " + max;
        if (!buy && !listing.getAttribute("shortable").equals("true"))
            return "This product cannot be sold short";
        if (leverage < 1 || leverage > num(listing, "postEsmaLeverage") + 1e-9)
            return "The leverage must be between 1 and " + num(listing, "postEsmaLeverage");
        return null;
    }

    static double leverageOf(Element o, Element listing) {
        return o.getAttribute("leverage").isEmpty() || Double.parseDouble(o.getAttribute("leverage")) == 0
                ? num(listing, "postEsmaLeverage") : Double.parseDouble(o.getAttribute("leverage"));
    }

    static String placeOrder(Session s, Element req) throws Exception {
        Element o = first(req, "MarketOrder"), entry = first(req, "EntryOrder");
        if (o == null && entry == null) return error("Unknown order");
        if (o == null) o = entry;
        Element account = accountByTradingGroup(s.user, o.getAttribute("accountid"));
        if (account == null) return error("Unknown account");
        Element listing = byId(reference, o.getAttribute("listingid"));
        Feed f = feed(o.getAttribute("listingid"));
        if (listing == null || f == null) return error("Unknown product");
        boolean buy = o.getAttribute("direction").equals("BUY");
        double units = Double.parseDouble(o.getAttribute("upperunits"));
        Element target = o.getAttribute("targetposid").isEmpty() ? null : positionById(s.user, o.getAttribute("targetposid"));
        if (!o.getAttribute("targetposid").isEmpty() && target == null) return error("Position not found");
        double leverage = leverageOf(o, listing);
        String err = checkOrder(o, listing, target, buy, units, leverage);
        if (err != null) return error(err);
        Double stop = levelOf(o, "stopLevel"), profit = levelOf(o, "profitLevel");

        if (entry != null) {
            double at = levelOf(entry, "entryLevel");
            err = checkLevels(listing, buy, at, stop, profit);
            if (err != null) return error(err);
            if (units * num(listing, "lotsize") * at / leverage > convertBack(marginAvailable(account), listing, account))
                return error("Insufficient margin available");
            Element e = data.createElement("EntryOrder");
            e.setAttribute("id", nextId());
            for (String a : new String[] {"accountid", "listingid", "upperunits", "direction", "forceOpen", "targetposid"})
                if (!o.getAttribute(a).isEmpty()) e.setAttribute(a, o.getAttribute(a));
            e.setAttribute("creationtime", String.valueOf(System.currentTimeMillis()));
            e.setAttribute("leverage", String.valueOf(leverage));
            e.setAttribute("marginUsed", String.valueOf(units * num(listing, "lotsize") * at / leverage));
            // which way the price must move to reach the level: a limit below the market, a stop above it (for a buy)
            e.setAttribute("above", String.valueOf(at > (buy ? f.ask() : f.bid())));
            level(e, "entryLevel", at);
            if (stop != null) level(e, "stopLevel", stop);
            if (profit != null) level(e, "profitLevel", profit);
            account.appendChild(e);
            record(account, "order", listing, buy, units, at, 0, e.getAttribute("id"));
            queue(s.user, "CREATE", e);
            return response("<EntryOrder id='" + e.getAttribute("id") + "'/>", "");
        }

        if (target == null && (stop != null || profit != null)) {
            err = checkLevels(listing, buy, buy ? f.bid() : f.ask(), stop, profit);
            if (err != null) return error(err);
        }
        String orderId = nextId();
        Element mo = data.createElement("MarketOrder");
        mo.setAttribute("id", orderId);
        mo.setAttribute("listingid", listing.getAttribute("id"));
        mo.setAttribute("accountid", o.getAttribute("accountid"));
        mo.setAttribute("direction", o.getAttribute("direction"));
        mo.setAttribute("upperunits", o.getAttribute("upperunits"));
        queue(s.user, "CREATE", mo);
        String quote = o.getAttribute("targetOrder"), closedState = null;
        if (!marketOpen(listing))
            closedState = "MARKETCLOSED";
        else if (!quote.isEmpty() && !(quote.endsWith(buy ? "S" : "B") && quote.startsWith("Q" + f.id + "-")
                && f.tick - Long.parseLong(quote.substring(f.id.length() + 2, quote.length() - 1)) <= 10))
            closedState = "PRICE";
        else if (target == null && units * num(listing, "lotsize") * (buy ? f.ask() : f.bid()) / leverage > convertBack(marginAvailable(account), listing, account))
            closedState = "NSF";
        if (closedState != null) {
            mo.setAttribute("state", "CANCELLED");
            mo.setAttribute("closedstate", closedState);
            queue(s.user, "DELETE", mo);
            return response("<MarketOrder id='" + orderId + "'/>", "");
        }
        fill(s.user, account, listing, buy, units, leverage, stop, profit, o.getAttribute("forceOpen").equals("true"), target, orderId);
        mo.setAttribute("state", "FILLED");
        queue(s.user, "DELETE", mo);
        return response("<MarketOrder id='" + orderId + "'/>", "");
    }

    /** Fills at the current price: against the target position, or netting the listing's opposite positions; what is left opens a new one. */
    static void fill(Element user, Element account, Element listing, boolean buy, double units, double leverage, Double stop, Double profit,
                     boolean forceOpen, Element target, String orderId) {
        Feed f = feed(listing.getAttribute("id"));
        double price = buy ? f.ask() : f.bid();
        boolean mf = listing.getAttribute("policyid").equals("120001");
        double left = units, realised = 0;
        List<Element> against = new ArrayList<>();
        if (target != null) against.add(target);
        else if (!forceOpen)
            for (Element p : children(account, "Position"))
                if (p.getAttribute("listingid").equals(listing.getAttribute("id")) && (num(p, "baseunits") > 0) != buy) against.add(p);
        for (Element p : against) {
            if (left <= 1e-9) break;
            double pu = num(p, "baseunits"), take = Math.min(left, Math.abs(pu));
            double entry = Math.abs(num(p, "quoteunits") / pu), signed = Math.signum(pu) * take;
            double partPl = pl(listing, signed, entry, price, account);
            realised += partPl;
            left -= take;
            account.setAttribute("amount", String.format(java.util.Locale.US, "%.2f", num(account, "amount") + partPl));
            record(account, "trade", listing, buy, take, price, convertBack(partPl, listing, account), p.getAttribute("id"))
                    .setAttribute("marginUsed", String.valueOf(num(p, "marginUsed") * take / Math.abs(pu)));
            if (Math.abs(pu) - take <= 1e-9) {
                account.removeChild(p);
                queue(user, "DELETE", p);
            } else {
                double rest = Math.abs(pu) - take;
                p.setAttribute("marginUsed", String.valueOf(num(p, "marginUsed") * rest / Math.abs(pu)));
                p.setAttribute("quoteunits", String.valueOf(num(p, "quoteunits") * rest / Math.abs(pu)));
                p.setAttribute("baseunits", String.valueOf(Math.signum(pu) * rest));
                queue(user, "UPDATE", p);
            }
        }
        if (left > 1e-9) {
            Element p = data.createElement("Position");
            p.setAttribute("id", nextId());
            p.setAttribute("accountid", account.getAttribute("id"));
            p.setAttribute("listingid", listing.getAttribute("id"));
            p.setAttribute("baseunits", String.valueOf(buy ? left : -left));
            p.setAttribute("quoteunits", String.valueOf((buy ? -left : left) * price));
            p.setAttribute("creationtime", String.valueOf(System.currentTimeMillis()));
            p.setAttribute("leverage", String.valueOf(leverage));
            p.setAttribute("marginUsed", String.valueOf(left * num(listing, "lotsize") * price / leverage));
            if (profit != null) level(p, "profitLevel", profit);
            if (mf) {
                // a mini-future is financed below (long) or above (short) the price; its stop sits a buffer inside that level
                double financing = f.round(buy ? price - price / leverage : price + price / leverage);
                double mp = 1 / Math.min(50, num(listing, "postEsmaLeverage"));
                double buffer = Math.min(0.05, Math.min(Math.max(0.02, mp) / 2, Math.max(num(listing, "slippageFactor"), rulesSlippageFactor(listing)) * mp * 5));
                level(p, "stopLevel", f.round(buy ? financing * (1 + buffer) : financing * (1 - buffer)));
                first(p, "stopLevel").setAttribute("guaranteedPrice", String.valueOf(financing));
            } else if (stop != null)
                level(p, "stopLevel", stop);
            Element t = data.createElement("Trade");
            t.setAttribute("baseunits", p.getAttribute("baseunits"));
            t.setAttribute("quoteunits", p.getAttribute("quoteunits"));
            t.setAttribute("myside", buy ? "BUY" : "SELL");
            p.appendChild(t);
            account.appendChild(p);
            record(account, "trade", listing, buy, left, price, 0, p.getAttribute("id")).setAttribute("marginUsed", p.getAttribute("marginUsed"));
            queue(user, "CREATE", p);
        }
        if (realised != 0) {
            account.setAttribute("modifiedtime", String.valueOf(System.currentTimeMillis()));
            queueBalance(user, account);
        }

        Element trade = data.createElement("Trade");
        trade.setAttribute("tradeid", nextId());
        trade.setAttribute("listingid", listing.getAttribute("id"));
        trade.setAttribute("baseunits", String.valueOf(units));
        trade.setAttribute("quoteunits", String.valueOf(-units * price));
        trade.setAttribute("myside", buy ? "BUY" : "SELL");
        trade.setAttribute("creationtime", String.valueOf(System.currentTimeMillis()));
        for (String side : new String[] {"sellerinfo", "buyerinfo"}) {
            Element info = data.createElement(side);
            info.setAttribute("leverage", String.valueOf(leverage));
            info.setAttribute("orderid", orderId);
            info.setAttribute("bestPrice", String.valueOf(price));
            if (side.equals(buy ? "buyerinfo" : "sellerinfo")) {
                if (profit != null) level(info, "profitLevel", profit);
                if (stop != null && !mf) level(info, "stopLevel", stop);
            }
            trade.appendChild(info);
        }
        queue(user, "DELETE", trade);
    }

    /** The largest slippage factor of the data file's margin rate rules for the listing's categories. */
    static double rulesSlippageFactor(Element listing) {
        double most = 0;
        List<String> cats = categories(listing);
        for (Element r : children(first(data.getDocumentElement(), "rules"), "MarginRateRule"))
            if (cats.contains(r.getAttribute("hGroup"))) most = Math.max(most, num(r, "slippageFactor"));
        return most;
    }

    static String modifyOrder(Session s, Element req, boolean cancel) {
        Element in = first(req, "EntryOrder");
        Element account = accountByTradingGroup(s.user, in.getAttribute("accountid"));
        Element e = null;
        for (Element x : children(account, "EntryOrder"))
            if (x.getAttribute("id").equals(in.getAttribute("id"))) e = x;
        if (e == null) return error("Order not found");
        Element listing = byId(reference, e.getAttribute("listingid"));
        boolean buy = e.getAttribute("direction").equals("BUY");
        if (cancel) {
            account.removeChild(e);
            record(account, "cancel", listing, buy, num(e, "upperunits"), num(first(e, "entryLevel"), "price"), 0, e.getAttribute("id"));
            queue(s.user, "DELETE", e);
            return response("", "");
        }
        double units = Double.parseDouble(in.getAttribute("upperunits")), leverage = leverageOf(in, listing);
        String err = checkOrder(in, listing, null, buy, units, leverage);
        Double at = levelOf(in, "entryLevel"), stop = levelOf(in, "stopLevel"), profit = levelOf(in, "profitLevel");
        if (err == null && at == null) err = "Invalid entry level";
        if (err == null) err = checkLevels(listing, buy, at, stop, profit);
        if (err != null) return error(err);
        Feed f = feed(listing.getAttribute("id"));
        e.setAttribute("upperunits", String.valueOf(units));
        e.setAttribute("leverage", String.valueOf(leverage));
        e.setAttribute("marginUsed", String.valueOf(units * num(listing, "lotsize") * at / leverage));
        e.setAttribute("above", String.valueOf(at > (buy ? f.ask() : f.bid())));
        level(e, "entryLevel", at);
        for (String name : new String[] {"stopLevel", "profitLevel"}) {
            Double v = name.equals("stopLevel") ? stop : profit;
            if (v != null) level(e, name, v);
            else if (first(e, name) != null) e.removeChild(first(e, name));
        }
        record(account, "modify", listing, buy, units, at, 0, e.getAttribute("id"));
        queue(s.user, "UPDATE", e);
        return response("", "");
    }

    /** The stand-in's clock fills entry orders whose level the price has reached. */
    static void triggerOrders() {
        for (Element user : users.values())
            for (Element account : children(user, "Account"))
                for (Element e : children(account, "EntryOrder")) {
                    Element listing = byId(reference, e.getAttribute("listingid"));
                    Feed f = feed(e.getAttribute("listingid"));
                    boolean buy = e.getAttribute("direction").equals("BUY");
                    double price = buy ? f.ask() : f.bid(), at = num(first(e, "entryLevel"), "price");
                    if (!marketOpen(listing) || (e.getAttribute("above").equals("true") ? price < at : price > at)) continue;
                    account.removeChild(e);
                    queue(user, "DELETE", e);
                    Element target = e.getAttribute("targetposid").isEmpty() ? null : positionById(user, e.getAttribute("targetposid"));
                    fill(user, account, listing, buy, num(e, "upperunits"), num(e, "leverage"), levelOf(e, "stopLevel"), levelOf(e, "profitLevel"),
                            e.getAttribute("forceOpen").equals("true"), target, e.getAttribute("id"));
                }
    }

    // ---- history and funds ----

    static Element accountBy(Element user, String attr, String id) {
        for (Element a : children(user, "Account"))
            if (a.getAttribute(attr).equals(id)) return a;
        return null;
    }

    /** What the stand-in recorded of an account, as the app's history records, within the dates, sorted and paged. */
    static String history(Element user, String method, Element criteria) throws Exception {
        Element account = method.equals("getOrderHistory") ? accountBy(user, "tg", criteria.getAttribute("groupid"))
                : method.equals("getPositionHistory") ? accountBy(user, "ma", criteria.getAttribute("groupid"))
                : accountBy(user, "aa", criteria.getAttribute("accountid"));
        if (account == null) return error("Account not found");
        long start = Long.parseLong(criteria.getAttribute("start")), end = Long.parseLong(criteria.getAttribute("end"));
        List<Element> events = new ArrayList<>();
        for (Element e : children(account, "Event")) {
            String kind = e.getAttribute("kind");
            boolean wanted = method.equals("getOrderHistory") ? !kind.equals("transfer")
                    : method.equals("getPositionHistory") ? kind.equals("trade") : kind.equals("transfer");
            long t = Long.parseLong(e.getAttribute("time"));
            if (wanted && t >= start && t <= end) events.add(e);
        }
        if (criteria.getAttribute("sortorder").equals("DESC")) java.util.Collections.reverse(events);
        StringBuilder sb = new StringBuilder(), deps = new StringBuilder();
        List<String> shipped = new ArrayList<>();
        for (Element e : events.subList(0, Math.min(events.size(), Integer.parseInt(criteria.getAttribute("pagesize"))))) {
            String kind = e.getAttribute("kind"), lid = e.getAttribute("listingid");
            String type = kind.equals("cancel") ? "DELETE" : kind.equals("modify") ? "UPDATE" : "CREATE";
            // A trade's position record has an id of its own, apart from its order record's.
            String id = e.getAttribute(method.equals("getPositionHistory") ? "positionrecordid" : "id");
            sb.append("<ObjectRecord id='").append(id).append("' effectivetime='").append(e.getAttribute("time"))
              .append("' recordtype='").append(type).append("'>");
            double units = num(e, "units"), price = num(e, "price");
            if (kind.equals("transfer"))
                sb.append("<Transfer id='").append(e.getAttribute("positionid")).append("' transferamount='").append(Math.abs(num(e, "pl")))
                  .append("' label='").append(esc(e.getAttribute("label"))).append("' assetid='").append(account.getAttribute("currency"))
                  .append("'><").append(num(e, "pl") < 0 ? "source" : "target").append(" balance='").append(e.getAttribute("balance")).append("'/></Transfer>");
            else if (method.equals("getPositionHistory")) {
                double signed = e.getAttribute("direction").equals("BUY") ? units : -units;
                sb.append("<Position id='").append(e.getAttribute("positionid")).append("' listingid='").append(lid).append("' pl='").append(num(e, "pl"))
                  .append("' accountid='").append(account.getAttribute("id")).append("' baseunits='").append(signed).append("' quoteunits='").append(-signed * price)
                  .append("' creationtime='").append(e.getAttribute("time")).append("' marginUsed='").append(num(e, "marginUsed")).append("'><Trade baseunits='").append(signed).append("' quoteunits='")
                  .append(-signed * price).append("' myside='").append(e.getAttribute("direction")).append("'/></Position>");
            } else
                sb.append("<").append(kind.equals("trade") ? "MarketOrder" : "EntryOrder").append(" orderid='").append(e.getAttribute("positionid"))
                  .append("' upperunits='").append(units).append("' direction='").append(e.getAttribute("direction")).append("' listingid='").append(lid)
                  .append("'><entryLevel type='ABSOLUTE' price='").append(price).append("' value='").append(price).append("'/></")
                  .append(kind.equals("trade") ? "MarketOrder" : "EntryOrder").append(">");
            sb.append("</ObjectRecord>");
            if (!lid.isEmpty() && !shipped.contains(lid)) {
                shipped.add(lid);
                deps.append(xml(byId(reference, lid)));
            }
        }
        return response(sb.toString(), deps.toString());
    }

    static void balance(Element user, Element account, double change, String label, String id) {
        account.setAttribute("amount", String.format(java.util.Locale.US, "%.2f", num(account, "amount") + change));
        account.setAttribute("modifiedtime", String.valueOf(System.currentTimeMillis()));
        Element e = data.createElement("Event");
        e.setAttribute("id", nextId());
        e.setAttribute("kind", "transfer");
        e.setAttribute("time", String.valueOf(System.currentTimeMillis()));
        e.setAttribute("pl", String.valueOf(change));
        e.setAttribute("label", label);
        e.setAttribute("positionid", id);
        e.setAttribute("balance", account.getAttribute("amount"));
        account.appendChild(e);
        queueBalance(user, account);
    }

    /** Tells the user's sessions the account's new cash balance. */
    static void queueBalance(Element user, Element account) {
        for (Session x : sessions.values())
            if (x.user == user) x.queue.add("<ObjectRecord recordtype='UPDATE'>" + assetAccount(account) + "</ObjectRecord>");
    }

    /** Money between the user's two asset accounts (Transfer), or to and from a card through the payment stand-in (ExternalTransfer). */
    static String transfer(Session s, Element t) throws Exception {
        double amount = Double.parseDouble(t.getAttribute("transferamount"));
        Element from = accountBy(s.user, "aa", first(t, "source").getAttribute("accountid"));
        Element to = accountBy(s.user, "aa", first(t, "target").getAttribute("accountid"));
        if (amount <= 0) return error("Amount must be greater than zero");
        if (from != null && amount > num(from, "amount") + 1e-9) return error("Insufficient Funds");
        String id = nextId();
        if (t.getNodeName().equals("Transfer")) {
            if (from == null || to == null || from == to) return error("Accounts are the same");
            balance(s.user, from, -amount, "Transfer", id);
            balance(s.user, to, convert(amount, from.getAttribute("currency"), to.getAttribute("currency")), "Transfer", id);
            Element done = data.createElement("Transfer");
            done.setAttribute("id", id);
            queue(s.user, "DELETE", done);
            return response("<Transfer id='" + id + "'/>", "");
        }
        Element x = data.createElement("ExternalTransfer");
        x.setAttribute("id", id);
        if (from != null) {
            // a withdrawal to a stored card: the payment stand-in takes it at once
            balance(s.user, from, -amount, "Withdrawal", id);
            x.setAttribute("state", "SENT");
            x.setAttribute("providerState", "COMPLETE");
            return response(xml(x), "");
        }
        if (to == null) return error("Account not found");
        if (amount < 10) return error("Please enter a minimum of 10.00.");
        x.setAttribute("state", "PENDING");
        x.setAttribute("providerState", "REDIRECT");
        x.setAttribute("redirectURL", "https://www.broker.example/" + s.env + "/checkout/pay?id=" + id);
        x.setAttribute("transferamount", String.valueOf(amount));
        x.setAttribute("account", to.getAttribute("id"));
        x.setAttribute("newcard", String.valueOf(!first(t, "source").hasAttribute("accountid")));
        pending.put(id, new Object[] {s.user, x});
        queue(s.user, "UPDATE", x);
        return response("", "");
    }

    static final Map<String, Object[]> pending = new HashMap<>();

    /** The payment stand-in's page: opening it pays the deposit, credits the account and stores a new card. */
    static String pay(String id) {
        Object[] p = pending.remove(id);
        if (p == null) return "<html><body>No such payment</body></html>";
        Element user = (Element) p[0], x = (Element) p[1];
        Element account = accountBy(user, "id", x.getAttribute("account"));
        balance(user, account, num(x, "transferamount"), "Deposit", id);
        if (x.getAttribute("newcard").equals("true")) {
            Element c = data.createElement("Card");
            c.setAttribute("id", nextId());
            account.appendChild(c);
            queue(user, "CREATE", card(c, account));
        }
        Element done = data.createElement("ExternalTransfer");
        done.setAttribute("id", id);
        done.setAttribute("state", "RECEIVED");
        done.setAttribute("providerState", "COMPLETE");
        queue(user, "UPDATE", done);
        return "<html><body>Payment complete</body></html>";
    }

    /** A stored card, as the asset account the async record carries. */
    static Element card(Element stored, Element account) {
        String id = stored.getAttribute("id");
        Element c = data.createElement("AssetAccount");
        c.setAttribute("id", id);
        c.setAttribute("name", "Card " + id.substring(id.length() - 4));
        c.setAttribute("accountid", id);
        c.setAttribute("assetid", account.getAttribute("currency"));
        c.setAttribute("amount", "0");
        c.setAttribute("locationid", "3502");
        c.setAttribute("creationtime", String.valueOf(System.currentTimeMillis()));
        c.setAttribute("modifiedtime", c.getAttribute("creationtime"));
        Element info = data.createElement("accountinfo");
        String[][] values = {{"Provider", "Checkout"}, {"Alias", "Visa ****" + id.substring(id.length() - 4)}, {"Type", account.getAttribute("type")}};
        for (String[] v : values) {
            Element ai = data.createElement("AccountInfo");
            ai.setAttribute("name", v[0]);
            ai.setAttribute("value", v[1]);
            info.appendChild(ai);
        }
        c.appendChild(info);
        return c;
    }

    /** The AMS bank-wire withdrawal: a pending withdrawal of the margin account's user, or the reason it is refused. */
    static String withdrawalRequest(Map<String, String> f) {
        for (Element user : users.values()) {
            Element account = accountBy(user, "ma", f.getOrDefault("AccountID", ""));
            if (account == null) continue;
            double amount;
            try { amount = Double.parseDouble(f.get("Amount")); } catch (Exception e) { return "Please enter an amount"; }
            if (amount <= 0) return "Amount must be greater than zero";
            if (amount > num(account, "amount")) return "Insufficient Funds";
            Element w = data.createElement("WithdrawalRequest");
            w.setAttribute("amount", String.valueOf(amount));
            w.setAttribute("info", f.getOrDefault("Info", ""));
            w.setAttribute("time", String.valueOf(System.currentTimeMillis()));
            account.appendChild(w);
            return "Success";
        }
        return "Account not found";
    }

    /** An amount in the account's currency in the listing's quote currency. */
    static double convertBack(double amount, Element listing, Element account) {
        return convert(amount, account.getAttribute("currency"), listing.getAttribute("quoteid"));
    }

    /** Keeps what happened on an account, for its history; a trade's P/L is in the listing's quote currency. */
    static Element record(Element account, String kind, Element listing, boolean buy, double units, double price, double pl, String positionId) {
        Element e = data.createElement("Event");
        e.setAttribute("id", nextId());
        e.setAttribute("kind", kind);
        e.setAttribute("time", String.valueOf(System.currentTimeMillis()));
        e.setAttribute("listingid", listing.getAttribute("id"));
        e.setAttribute("direction", buy ? "BUY" : "SELL");
        e.setAttribute("units", String.valueOf(units));
        e.setAttribute("price", String.valueOf(price));
        e.setAttribute("pl", String.valueOf(pl));
        e.setAttribute("positionid", positionId);
        if (kind.equals("trade")) e.setAttribute("positionrecordid", nextId());
        e.setAttribute("balance", account.getAttribute("amount"));
        account.appendChild(e);
        return e;
    }

    // ---- as/ria-async ----

    static String async(Element req) {
        Session s = sessions.get(text(req, "token"));
        if (s == null)
            return error("Not logged in");
        StringBuilder sb = new StringBuilder("<ServiceResponse>");
        while (!s.queue.isEmpty()) sb.append(s.queue.poll());
        return sb.append("</ServiceResponse>").toString();
    }

    // ---- ss/client: the rates service ----

    static String rates(Element req) throws Exception {
        String type = text(req, "type");
        if (type.equals("Login")) {
            Session s = null;
            for (Session x : sessions.values())
                if (x.user.getAttribute("person").equals(text(req, "userId"))) s = x;
            if (s == null)
                return "<response><message>Login failed</message></response>";
            RatesSession r = new RatesSession();
            r.id = newId();
            r.session = s;
            ratesSessions.put(r.id, r);
            return "<response><message>Login succeeded</message><sessionId>" + r.id + "</sessionId><directory><study type='Candlesticks'>"
                    + xmlChildren(first(data.getDocumentElement(), "granularities")) + "</study></directory></response>";
        }
        RatesSession r = ratesSessions.get(text(req, "sessionId"));
        if (r == null)
            return "<response><message>Invalid session</message></response>";
        if (type.equals("Logout")) {
            ratesSessions.remove(r.id);
            return "<response><message>Logged out</message></response>";
        }
        if (type.equals("Subscribe")) {
            for (Element l : children(req, "listing")) {
                String id = l.getAttribute("id");
                Element dob = first(l, "dob.study"), cs = first(l, "cs.study");
                if (dob != null && dob.getAttribute("subscribed").equals("false") && cs == null) {
                    r.subs.remove(id);
                    continue;
                }
                Subscription sub = r.subs.computeIfAbsent(id, k -> new Subscription());
                if (dob != null)
                    sub.dob = dob.getAttribute("subscribed").equals("true");
                for (Element g : children(cs, "granularity")) {
                    long gran = Long.parseLong(g.getAttribute("value"));
                    if (g.getAttribute("subscribed").equals("true")) sub.grans.putIfAbsent(gran, false);
                    else sub.grans.remove(gran);
                }
            }
            return "<response><message>OK</message></response>";
        }
        // Data: at once, the prices that changed since this session's last poll
        StringBuilder sb = new StringBuilder("<response>");
        for (Map.Entry<String, Subscription> e : r.subs.entrySet()) {
            Feed f = feed(e.getKey());
            Subscription sub = e.getValue();
            if (f == null) continue;
            for (Map.Entry<Long, Boolean> g : sub.grans.entrySet())
                if (!g.getValue()) {
                    g.setValue(true);
                    sb.append("<csd l='").append(f.id).append("' type='image'>")
                      .append(f.candles(g.getKey(), 100, System.currentTimeMillis())).append("</csd>");
                }
            if (!sub.dob || f.tick == sub.lastTick) continue;
            sub.lastTick = f.tick;
            if (!sub.grans.isEmpty())
                sb.append("<csd l='").append(f.id).append("' type='tick' t='").append(started + f.tick * 1000)
                  .append("'><buy p='").append(f.bid()).append("'/><sell p='").append(f.ask()).append("'/></csd>");
            sb.append("<dob l='").append(f.id).append("'><buy p='").append(f.bid()).append("' id='").append(f.quoteId("B"))
              .append("'/><sell p='").append(f.ask()).append("' id='").append(f.quoteId("S")).append("'/></dob>");
            sb.append("<closePrice l='").append(f.id).append("'><sell><high p='").append(f.round(f.high + f.spread / 2))
              .append("'/></sell><buy><high p='").append(f.round(f.high - f.spread / 2)).append("'/><low p='")
              .append(f.round(f.low - f.spread / 2)).append("'/><previousClose p='").append(f.round(f.previousClose - f.spread / 2))
              .append("'/></buy></closePrice>");
        }
        return sb.append("</response>").toString();
    }

    // ---- helpers ----

    static String response(String retval, String dependencies) {
        return "<ServiceResponse><id>req1</id><retval>" + retval + "</retval><dependencies>" + dependencies + "</dependencies></ServiceResponse>";
    }

    static String error(String message) {
        return "<ServiceResponse><retval><MDException message='" + esc(message) + "'/></retval></ServiceResponse>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static Element parse(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
    }

    static String xml(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    static String xmlChildren(Element e) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Element c : children(e, null)) sb.append(xml(c));
        return sb.toString();
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        if (e == null) return out;
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
            if (nl.item(i) instanceof Element && (name == null || nl.item(i).getNodeName().equals(name)))
                out.add((Element) nl.item(i));
        return out;
    }

    static Element first(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e, String name) {
        Element c = first(e, name);
        return c == null ? "" : c.getTextContent().trim();
    }

    /** The element with this id anywhere below e. */
    static Element byId(Element e, String id) {
        for (Element c : children(e, null)) {
            if (c.getAttribute("id").equals(id)) return c;
            Element f = byId(c, id);
            if (f != null) return f;
        }
        return null;
    }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "ISO-8859-1"), URLDecoder.decode(kv.substring(i + 1), "ISO-8859-1"));
        }
        return m;
    }

    static String cookie(HttpExchange ex, String name) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs != null)
            for (String h : hs)
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1];
                }
        return null;
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
