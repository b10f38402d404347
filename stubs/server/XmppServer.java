// Stand-in for the app's XMPP server (domain vps), for tests and the start; not the real server.
// Plain TCP on port 5223 (no TLS, no compression), accounts in memory: SASL PLAIN, in-band
// registration (XEP-0077), bind/session, roster and presence subscriptions (RFC 6121, simplified),
// message relay, user search at search.vps (XEP-0055). Any other iq get/set gets an error answer.
// Run: java stubs/server/XmppServer.java
import java.io.*;
import java.net.*;
import java.util.*;
import javax.xml.parsers.*;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Accepts each connection on its own thread. In that thread, Client.run cuts the character stream
 * into top-level stanzas by tracking element depth below the stream header. It hands each stanza
 * to handle, which parses it with DOM and dispatches it while holding LOCK. A client must
 * authenticate with auth, send a new stream header to get the bind feature, and bind a resource
 * before it joins the online list; its message and presence stanzas are ignored until then.
 * Accounts, roster items and pending subscription requests live in the static maps; subscription
 * updates both users' items and pushes each change to their bound sessions. Presence reaches only
 * sessions whose last presence was available, through broadcast and sendPresenceOf.
 */
public class XmppServer {
    static final String DOMAIN = "vps", SEARCH = "search.vps";
    static final String XDATA = "jabber:x:data", STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final Object LOCK = new Object(); // guards all state below; every stanza is handled under it
    static final Map<String, String> accounts = new TreeMap<>();            // user -> password
    static final Map<String, Map<String, Item>> rosters = new HashMap<>();  // user -> contact bare JID -> item
    static final Map<String, Set<String>> pendingIn = new HashMap<>();      // user -> bare JIDs asking to subscribe
    static final List<Client> online = new ArrayList<>();                   // bound sessions
    static int counter;

    /** A roster item: to = user receives the contact's presence, from = contact receives the user's. */
    static class Item { boolean to, from, ask; }

    /** A parsed stanza plus its raw inner XML, which is relayed untouched. */
    record Stanza(Element el, String inner) {
        String attr(String name) { return el.getAttribute(name); } // "" when absent
    }

    public static void main(String[] args) throws IOException {
        int port = 5223;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("XmppServer stand-in for domain " + DOMAIN + " listening on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(new Client(socket), "xmpp-" + socket.getPort()).start();
            }
        }
    }

    // ---- helpers ----
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    static String bare(String jid) { int i = jid.indexOf('/'); return (i < 0 ? jid : jid.substring(0, i)).toLowerCase(); }
    static String resourceOf(String jid) { int i = jid.indexOf('/'); return i < 0 ? "" : jid.substring(i + 1); }
    /** The user name of a JID on our domain, or null. */
    static String local(String jid) {
        String b = bare(jid); int at = b.indexOf('@');
        return at > 0 && b.substring(at + 1).equals(DOMAIN) ? b.substring(0, at) : null;
    }
    static List<Client> sessions(String user) { return online.stream().filter(c -> c.user.equals(user)).toList(); }
    static Map<String, Item> roster(String user) { return rosters.computeIfAbsent(user, k -> new LinkedHashMap<>()); }
    static Set<String> pending(String user) { return pendingIn.computeIfAbsent(user, k -> new LinkedHashSet<>()); }
    static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element x) return x;
        return null;
    }
    static String text(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }
    static String presence(String type, String from, String to) {
        return "<presence type='" + type + "' from='" + esc(from) + "' to='" + esc(to) + "'/>";
    }
    /** The stanza with new from/to attributes on the outer element; everything else as the sender wrote it. */
    static String rebuild(Stanza s, String from, String to) {
        String name = s.el.getTagName();
        StringBuilder b = new StringBuilder("<").append(name);
        NamedNodeMap attrs = s.el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (!a.getName().equals("from") && !a.getName().equals("to"))
                b.append(' ').append(a.getName()).append("='").append(esc(a.getValue())).append('\'');
        }
        b.append(" from='").append(esc(from)).append("' to='").append(esc(to)).append('\'');
        return s.inner.isEmpty() ? b.append("/>").toString() : b.append('>').append(s.inner).append("</").append(name).append('>').toString();
    }

    // ---- roster and subscriptions (static: they touch two users) ----
    static String itemXml(String jid, Item it) {
        String sub = it.to && it.from ? "both" : it.to ? "to" : it.from ? "from" : "none";
        return "<item jid='" + esc(jid) + "' subscription='" + sub + "'" + (it.ask ? " ask='subscribe'/>" : "/>");
    }
    /** Roster push of one item to all of the user's sessions. */
    static void push(String user, String contact) {
        String item = itemXml(contact, roster(user).get(contact));
        for (Client c : sessions(user))
            c.send("<iq type='set' id='push" + (++counter) + "' to='" + esc(c.jid()) + "'><query xmlns='jabber:iq:roster'>" + item + "</query></iq>");
    }
    /** Presence of each available session of user 'from' (or its going away) to the available sessions of user 'to'. */
    static void sendPresenceOf(String from, String to, boolean unavailable) {
        for (Client f : sessions(from)) if (f.presence != null)
            for (Client t : sessions(to)) if (t.presence != null)
                t.send(unavailable ? presence("unavailable", f.jid(), t.jid()) : rebuild(f.presence, f.jid(), t.jid()));
    }
    /** User u sends a subscribe/subscribed/unsubscribe/unsubscribed presence to bare JID c (RFC 6121 sections 3 and 4). */
    static void subscription(String u, String c, String type) {
        String me = u + "@" + DOMAIN, cu = local(c);
        boolean exists = cu != null && accounts.containsKey(cu);
        Item mine = roster(u).get(c), theirs = exists ? roster(cu).get(me) : null;
        switch (type) {
            case "subscribe" -> {
                if (mine == null) roster(u).put(c, mine = new Item());
                // Already subscribed (the app subscribes again at each login): the contact's presence again.
                if (mine.to) { if (exists) sendPresenceOf(cu, u, false); return; }
                if (!mine.ask) { mine.ask = true; push(u, c); }
                if (!exists) return;
                if (theirs != null && theirs.from) { subscription(cu, me, "subscribed"); return; } // approved before
                pending(cu).add(me);
                for (Client t : sessions(cu)) if (t.presence != null) t.send(presence("subscribe", me, c));
            }
            case "subscribed" -> {
                pending(u).remove(c);
                if (mine == null) roster(u).put(c, mine = new Item());
                if (!mine.from) { mine.from = true; push(u, c); }
                if (theirs == null || !theirs.ask) return; // the contact did not ask
                theirs.ask = false; theirs.to = true; push(cu, me);
                for (Client t : sessions(cu)) t.send(presence("subscribed", me, c));
                sendPresenceOf(u, cu, false);
            }
            case "unsubscribe" -> {
                if (mine != null && (mine.to || mine.ask)) { mine.to = mine.ask = false; push(u, c); }
                if (!exists) return;
                pending(cu).remove(me);
                if (theirs != null && theirs.from) { theirs.from = false; push(cu, me); }
                for (Client t : sessions(cu)) t.send(presence("unsubscribe", me, c));
                sendPresenceOf(cu, u, true);
            }
            case "unsubscribed" -> {
                pending(u).remove(c);
                if (mine != null && mine.from) { mine.from = false; push(u, c); }
                if (theirs == null || !(theirs.to || theirs.ask)) return;
                theirs.to = theirs.ask = false; push(cu, me);
                for (Client t : sessions(cu)) t.send(presence("unsubscribed", me, c));
                sendPresenceOf(u, cu, true);
            }
        }
    }

    /** One client connection: splits the stream into top-level stanzas, parses each with DOM, answers. */
    static class Client implements Runnable {
        final Socket socket;
        final Writer out;
        boolean authed;
        String user, resource;
        Stanza presence; // last available presence, null while unavailable

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8));
        }

        String jid() { return user + "@" + DOMAIN + "/" + resource; }

        synchronized void send(String xml) {
            try { out.write(xml); out.flush(); } catch (IOException e) { try { socket.close(); } catch (IOException ignored) { } }
        }

        public void run() {
            try (socket) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                db.setErrorHandler(new DefaultHandler()); // throw on fatal errors, print nothing
                Reader in = new InputStreamReader(socket.getInputStream(), UTF_8);
                StringBuilder buf = new StringBuilder();
                char[] chunk = new char[8192];
                int pos = 0, depth = 0, start = 0, headEnd = 0; // depth counts elements below <stream:stream>
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.append(chunk, 0, n);
                    while (true) {
                        int lt = buf.indexOf("<", pos);
                        if (lt < 0) { if (depth == 0) pos = buf.length(); break; } // text between stanzas: skip
                        int gt = tokenEnd(buf, lt);
                        if (gt < 0) { pos = lt; break; } // incomplete token: wait for more input
                        pos = gt + 1;
                        char c = buf.charAt(lt + 1);
                        if (c == '?' || c == '!') continue; // XML declaration, comment, CDATA
                        if (c == '/') { // end tag
                            if (depth == 0) { send("</stream:stream>"); return; } // </stream:stream>
                            if (--depth == 0) handle(db, buf.substring(start, pos), headEnd - start);
                        } else {
                            String tag = buf.substring(lt + 1, gt).trim().split("[\\s/]", 2)[0];
                            if (depth == 0 && (tag.equals("stream") || tag.endsWith(":stream"))) { streamHeader(); continue; }
                            if (depth == 0) { start = lt; headEnd = gt; }
                            if (buf.charAt(gt - 1) != '/') depth++;
                            else if (depth == 0) handle(db, buf.substring(start, pos), headEnd - start);
                        }
                    }
                    if (depth == 0) { buf.delete(0, pos); pos = 0; }
                }
            } catch (Exception e) {
            } finally {
                synchronized (LOCK) {
                    if (online.remove(this) && presence != null) { presence = null; broadcast(null); }
                }
            }
        }

        /** Index of the '>' closing the token that starts at lt, or -1 when it has not fully arrived. */
        static int tokenEnd(StringBuilder b, int lt) {
            for (String[] s : new String[][] {{"<!--", "-->"}, {"<![CDATA[", "]]>"}, {"<?", "?>"}})
                if (b.indexOf(s[0], lt) == lt) { int e = b.indexOf(s[1], lt + s[0].length()); return e < 0 ? -1 : e + s[1].length() - 1; }
            char quote = 0;
            for (int i = lt + 1; i < b.length(); i++) {
                char ch = b.charAt(i);
                if (quote != 0) { if (ch == quote) quote = 0; }
                else if (ch == '"' || ch == '\'') quote = ch;
                else if (ch == '>') return i;
            }
            return -1;
        }

        void streamHeader() {
            send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s" + (++counter)
                + "' from='" + DOMAIN + "' version='1.0'><stream:features>"
                + (authed ? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
                          : "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                            + "<register xmlns='http://jabber.org/features/iq-register'/>")
                + "</stream:features>");
        }

        void handle(DocumentBuilder db, String raw, int headEnd) {
            Element el;
            try {
                el = firstChild(db.parse(new InputSource(new StringReader("<w xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                    + raw + "</w>"))).getDocumentElement());
            } catch (Exception e) { System.out.println("unparsable stanza ignored: " + raw); return; }
            Stanza s = new Stanza(el, raw.charAt(headEnd - 1) == '/' ? "" : raw.substring(headEnd + 1, raw.lastIndexOf("</")));
            synchronized (LOCK) {
                switch (el.getLocalName()) {
                    case "auth" -> auth(el);
                    case "iq" -> iq(s);
                    case "message" -> { if (resource != null) route(s); }
                    case "presence" -> { if (resource != null) onPresence(s); }
                }
            }
        }

        void auth(Element el) {
            String[] p = {};
            try { p = new String(Base64.getDecoder().decode(el.getTextContent().trim()), UTF_8).split("\0", -1); }
            catch (IllegalArgumentException ignored) { }
            String u = p.length == 3 ? p[1].replaceFirst("@.*", "").toLowerCase() : null; // authzid \0 authcid \0 password
            if (!authed && "PLAIN".equals(el.getAttribute("mechanism")) && u != null && p[2].equals(accounts.get(u))) {
                authed = true; user = u;
                send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
        }

        String iqHead(Stanza s, String type) {
            return "<iq type='" + type + "' id='" + esc(s.attr("id")) + "'" + (s.attr("to").isEmpty() ? "" : " from='" + esc(s.attr("to")) + "'")
                + (resource == null ? "" : " to='" + esc(jid()) + "'") + ">";
        }
        void reply(Stanza s, String payload) { send(iqHead(s, "result") + payload + "</iq>"); }
        void error(Stanza s, String code, String condition) {
            send(iqHead(s, "error") + "<error code='" + code + "' type='cancel'><" + condition + " xmlns='" + STANZAS + "'/></error></iq>");
        }

        void iq(Stanza s) {
            String type = s.attr("type"), to = s.attr("to");
            if (!type.equals("get") && !type.equals("set")) return; // results and errors from clients: dropped
            boolean get = type.equals("get");
            Element q = firstChild(s.el);
            String ns = q == null || q.getNamespaceURI() == null ? "" : q.getNamespaceURI();
            boolean toServer = to.isEmpty() || to.equalsIgnoreCase(DOMAIN) || (resource != null && bare(to).equals(user + "@" + DOMAIN));
            if (toServer && ns.equals("jabber:iq:register")) register(s, q, get);
            else if (toServer && ns.equals("urn:ietf:params:xml:ns:xmpp-bind") && authed && resource == null && !get) {
                String r = text(q, "resource").trim();
                if (r.isEmpty()) r = "r" + (++counter);
                String taken = r;
                if (sessions(user).stream().anyMatch(c -> c.resource.equals(taken))) r += "-" + (++counter); // in use: make it unique
                resource = r;
                online.add(this);
                reply(s, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid()) + "</jid></bind>");
            } else if (toServer && ns.equals("urn:ietf:params:xml:ns:xmpp-session") && resource != null) reply(s, "");
            else if (toServer && ns.equals("jabber:iq:roster") && resource != null && get) {
                StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
                roster(user).forEach((contact, it) -> b.append(itemXml(contact, it)));
                reply(s, b.append("</query>").toString());
            }
            else if (to.equalsIgnoreCase(SEARCH) && ns.equals("jabber:iq:search") && resource != null) search(s, q, get);
            else error(s, "503", "service-unavailable"); // disco, vCard, privacy lists, iq to other users, ...
        }

        void register(Stanza s, Element q, boolean get) {
            if (get) {
                reply(s, "<query xmlns='jabber:iq:register'><instructions>Choose a user name and password.</instructions><username/><password/></query>");
                return;
            }
            String u = text(q, "username").trim().toLowerCase(), p = text(q, "password");
            if (u.isEmpty() || p.isEmpty() || u.contains("@") || u.contains("/")) error(s, "406", "not-acceptable");
            else if (accounts.containsKey(u)) error(s, "409", "conflict");
            else { accounts.put(u, p); reply(s, ""); System.out.println("registered " + u); }
        }

        void search(Stanza s, Element q, boolean get) {
            String x = "<query xmlns='jabber:iq:search'><x xmlns='" + XDATA + "' type='";
            if (get) { // no <instructions> directly in <query>: Smack 3.2.1 would then take it for a non-form search
                reply(s, x + "form'><title>User search</title><instructions>Search users by user name.</instructions>"
                    + "<field var='search' type='text-single' label='Search'/>"
                    + "<field var='Username' type='boolean' label='Username'><value>1</value></field></x></query>");
                return;
            }
            String term = "", byName = "";
            NodeList fields = q.getElementsByTagNameNS(XDATA, "field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element f = (Element) fields.item(i);
                if (f.getAttribute("var").equals("search")) term = text(f, "value").trim().toLowerCase();
                if (f.getAttribute("var").equals("Username")) byName = text(f, "value").trim();
            }
            StringBuilder b = new StringBuilder(x + "result'><reported><field var='jid' label='JID' type='jid-single'/>"
                + "<field var='Username' label='Username' type='text-single'/></reported>");
            if (byName.equals("1") || byName.equals("true"))
                for (String u : accounts.keySet()) if (u.contains(term))
                    b.append("<item><field var='jid'><value>").append(esc(u + "@" + DOMAIN)).append("</value></field>")
                     .append("<field var='Username'><value>").append(esc(u)).append("</value></field></item>");
            reply(s, b.append("</x></query>").toString());
        }

        /** Message or directed presence: to the full JID's session, else to all sessions of the user. */
        void route(Stanza s) {
            String to = s.attr("to"), u = local(to);
            if (u == null) return;
            List<Client> targets = sessions(u).stream().filter(c -> c.resource.equals(resourceOf(to))).toList();
            for (Client c : targets.isEmpty() ? sessions(u) : targets) c.send(rebuild(s, jid(), to));
        }

        void onPresence(Stanza s) {
            String type = s.attr("type"), to = s.attr("to");
            if (Set.of("subscribe", "subscribed", "unsubscribe", "unsubscribed").contains(type)) {
                if (!to.isEmpty()) subscription(user, bare(to), type);
            } else if (!type.isEmpty() && !type.equals("unavailable")) return; // probe, error: ignored
            else if (!to.isEmpty()) route(s);
            else {
                boolean initial = presence == null && type.isEmpty();
                presence = type.isEmpty() ? s : null;
                broadcast(s);
                if (!initial) return;
                for (Client c : sessions(user)) if (c != this && c.presence != null) send(rebuild(c.presence, c.jid(), jid()));
                roster(user).forEach((contact, it) -> {
                    if (it.to && local(contact) != null)
                        for (Client c : sessions(local(contact))) if (c.presence != null) send(rebuild(c.presence, c.jid(), jid()));
                });
                for (String from : pending(user)) send(presence("subscribe", from, user + "@" + DOMAIN));
            }
        }

        /** This session's presence (null: unavailable) to the user's other sessions and to the contacts subscribed to it. */
        void broadcast(Stanza s) {
            List<Client> to = new ArrayList<>(sessions(user));
            roster(user).forEach((contact, it) -> { if (it.from && local(contact) != null) to.addAll(sessions(local(contact))); });
            for (Client c : to)
                if (c != this && c.presence != null) c.send(s == null ? presence("unavailable", jid(), c.jid()) : rebuild(s, jid(), c.jid()));
        }
    }
}
