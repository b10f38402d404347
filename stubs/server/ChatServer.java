// Stand-in for the app's chat web service (ChatService.asmx), its file store (Upload.ashx,
// uploaded_files) and GCM's sending side (registration ids, queued pushes), for tests and the start.
// Everything lives in memory. Run from the repository root: java stubs/server/ChatServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

public class ChatServer {
    static final int PORT = 80, MAX_UPLOAD = 4 * 1024 * 1024;
    static final String SERVICE = "/version2/ChatService.asmx/", FILES = "/version2/uploaded_files/";

    static class Chatter {
        final String id;
        String regId;
        int country, female, seekingCountry, seekingFemale;
        Chatter partner; // non-null while chatting
        Chatter(String id) { this.id = id; }
        boolean fits(Chatter o) {
            return seekingFemale == o.female && (seekingCountry == 0 || seekingCountry == o.country);
        }
    }

    final Map<String, Chatter> chatters = new HashMap<>();
    final List<Chatter> waiting = new LinkedList<>(); // FIFO
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>(); // per registration id
    final Map<String, byte[]> files = new HashMap<>();
    int nextChatId = 1;

    public static void main(String[] args) throws IOException {
        ChatServer s = new ChatServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(PORT), 0);
        http.createContext("/", ex -> {
            try { s.handle(ex); }
            catch (Exception e) { e.printStackTrace(); send(ex, 500, "text/plain", new byte[0]); }
            finally { ex.close(); }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("ChatServer listening on port " + PORT);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.startsWith(SERVICE)) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] result = call(path.substring(SERVICE.length()), form);
            if (result == null) { send(ex, 404, "text/plain", new byte[0]); return; }
            String xml = "<Result><Successful>" + result[0] + "</Successful><Value>" + xmlEscape(result[1]) + "</Value></Result>";
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/version2/Upload.ashx")) {
            String ext = query.getOrDefault("ext", "").replaceAll("[^A-Za-z0-9]", "");
            String name = UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext);
            byte[] body = ex.getRequestBody().readAllBytes();
            // Like an ASP.NET host's default request limit, a file over 4 MB is refused.
            if (body.length > MAX_UPLOAD) { send(ex, 413, "text/plain", new byte[0]); return; }
            synchronized (this) { files.put(name, body); }
            sendText(ex, 200, name);
        } else if (method.equals("GET") && path.startsWith(FILES)) {
            byte[] data;
            synchronized (this) { data = files.get(path.substring(FILES.length())); }
            if (data == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/octet-stream", data);
        } else if (method.equals("POST") && path.equals("/gcm/register")) {
            sendText(ex, 200, UUID.randomUUID().toString());
        } else if (method.equals("GET") && path.equals("/gcm/receive")) {
            sendText(ex, 200, takePushes(query.getOrDefault("regId", "")));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Runs a ChatService method; returns {successful, value}, or null for an unknown method. */
    synchronized String[] call(String name, Map<String, String> f) {
        String[] no = {"false", ""};
        try {
            switch (name) {
                case "Register": {
                    String id = f.getOrDefault("chatterId", "");
                    Chatter c;
                    if (id.isEmpty()) chatters.put(id = UUID.randomUUID().toString(), c = new Chatter(id));
                    else if ((c = chatters.get(id)) == null) return no;
                    c.regId = f.getOrDefault("regId", "");
                    return new String[] {"true", id};
                }
                case "StartChat": {
                    Chatter c = chatters.get(f.getOrDefault("chatterId", ""));
                    if (c == null) return no;
                    int country = num(f, "country"), female = num(f, "female");
                    int seekingCountry = num(f, "seekingCountry"), seekingFemale = num(f, "seekingFemale");
                    leave(c); // out of the queue, and out of any chat it was still in
                    c.country = country; c.female = female;
                    c.seekingCountry = seekingCountry; c.seekingFemale = seekingFemale;
                    Chatter match = waiting.stream().filter(w -> w != c && c.fits(w) && w.fits(c)).findFirst().orElse(null);
                    if (match == null) { waiting.add(c); return new String[] {"true", ""}; }
                    waiting.remove(match);
                    c.partner = match; match.partner = c;
                    String chatId = String.valueOf(nextChatId++);
                    push(c.regId, "ID", "CHAT_START", "CHAT_ID", chatId, "MATCH_ID", match.id);
                    push(match.regId, "ID", "CHAT_START", "CHAT_ID", chatId, "MATCH_ID", c.id);
                    return new String[] {"true", ""};
                }
                case "EndChat": { // the chatId field is ignored (the app always sends 0)
                    Chatter c = chatters.get(f.getOrDefault("chatterId", ""));
                    if (c == null) return no;
                    leave(c);
                    return new String[] {"true", ""};
                }
                case "SendMessage": {
                    Chatter to = chatters.get(f.getOrDefault("matchId", ""));
                    if (to == null) return no;
                    push(to.regId, "ID", "CHAT_NEW_MESSAGE", "CONTENT", f.getOrDefault("message", ""));
                    return new String[] {"true", ""};
                }
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            return no;
        }
    }

    /** Takes a chatter out of the waiting queue and ends its chat, telling the partner. */
    void leave(Chatter c) {
        waiting.remove(c);
        Chatter p = c.partner;
        if (p != null) {
            c.partner = null;
            p.partner = null;
            push(p.regId, "ID", "CHAT_END");
        }
    }

    /**
     * Queues under any registration id, even an empty one or one never handed out, whereas GCM's
     * send API reports an error for an unknown id.
     */
    void push(String regId, String... keysAndValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        pushes.computeIfAbsent(regId, k -> new ArrayList<>()).add(data);
    }

    /** The queued pushes for a registration id, one form-encoded line each; removes them. */
    synchronized String takePushes(String regId) {
        StringBuilder out = new StringBuilder();
        for (Map<String, String> data : pushes.getOrDefault(regId, List.of())) {
            StringJoiner line = new StringJoiner("&");
            data.forEach((k, v) -> line.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
            out.append(line).append('\n');
        }
        pushes.remove(regId);
        return out.toString();
    }

    static int num(Map<String, String> f, String key) {
        return Integer.parseInt(f.getOrDefault(key, "").trim());
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
