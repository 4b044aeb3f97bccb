/*
 * Stand-in for the calendar server that CalListener fetches notified events
 * from over WCAP, which can't be had here. JDK only.
 *
 *   java stubs/WcapServer.java [calendar folder]   (default stubs/calendars; port 8081)
 *
 * login.wcap gives any user and password a new session id: sign-in is not
 * rebuilt. fetchevents_by_id.wcap answers, for a session id it gave out, the
 * VEVENT whose UID is asked for from <folder>/<calid>.ics, one element per
 * property line; otherwise a non-zero X-NSCP-WCAP-ERRNO and no event.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WcapServer {

    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/calendars");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8081), 0);
        server.createContext("/login.wcap", exchange -> {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            reply(exchange, "<X-NSCP-WCAP-SESSION-ID>" + id + "</X-NSCP-WCAP-SESSION-ID>", 0);
        });
        server.createContext("/fetchevents_by_id.wcap", exchange -> {
            Map<String, String> query = query(exchange);
            String event = null;
            if (sessions.contains(query.get("id"))) {
                event = findEvent(folder.resolve(query.get("calid") + ".ics"), query.get("uid"));
            }
            reply(exchange, event == null ? "" : "<EVENT>" + event + "</EVENT>", event == null ? 1 : 0);
        });
        server.start();
        System.out.println("WcapServer listening on " + server.getAddress() + ", calendars in " + folder);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int i = pair.indexOf('=');
            if (i != -1) {
                query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The VEVENT of the calendar file whose UID is uid, one element per property line, or null. */
    static String findEvent(Path calendar, String uid) throws IOException {
        if (!Files.isRegularFile(calendar)) {
            return null;
        }
        StringBuilder event = null;
        boolean found = false;
        for (String line : Files.readAllLines(calendar, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (line.equals("BEGIN:VEVENT")) {
                event = new StringBuilder();
                found = false;
            } else if (line.equals("END:VEVENT")) {
                if (found) {
                    return event.toString();
                }
                event = null;
            } else if (event != null && colon > 0) {
                String name = line.substring(0, colon).split(";")[0];
                String value = line.substring(colon + 1);
                found |= name.equals("UID") && value.equals(uid);
                event.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
            }
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void reply(HttpExchange exchange, String body, int errno) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar><iCal>" + body
                + "<X-NSCP-WCAP-ERRNO>" + errno + "</X-NSCP-WCAP-ERRNO></iCal></iCalendar>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }
}
