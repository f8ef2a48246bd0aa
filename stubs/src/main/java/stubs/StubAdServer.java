/*
 * StubAdServer: a stand-in for the ad server (which is not part of this project). A plain JDK HTTP server on
 * 127.0.0.1 that serves the media config, ads, house ads, VAST, placeholder images and the log/tracker URLs
 * of one media key from the class-path data file stub-data.json. "${base}" in that file becomes this server's
 * base URL, "${unit}" the unit id, and "${vast:NAME}" the VAST template NAME. Every request is kept in a hit log
 * that tests read. Start it from a test with StubAdServer.start(0), or from a shell:
 *   java -cp stubs/target/classes stubs.StubAdServer 8089
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubAdServer {
    private final HttpServer server;
    private final String base;
    private final Map<String, Object> data;
    private final Map<String, Map<String, Object>> units = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private StubAdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (InputStream in = StubAdServer.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IOException("stub-data.json is not on the class path");
            data = (Map<String, Object>) new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        }
        for (Object u : (List<Object>) data.get("adunits")) {
            units.put((String) ((Map<String, Object>) u).get("adunit_id"), (Map<String, Object>) u);
        }
        // "Any small bytes": an mp4 ftyp box; nothing decodes video under Robolectric.
        files.put("/media/video.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
                'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        files.put("/img/icon.png", png(64, 64, 0x1e88e5));
        files.put("/img/main.png", png(320, 180, 0x43a047));
        files.put("/img/privacy.png", png(16, 16, 0x757575));
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubAdServer start(int port) throws IOException {
        return new StubAdServer(port);
    }

    public String baseUrl() {
        return base;
    }

    public List<String> hits() {
        return new ArrayList<>(hits);
    }

    public List<String> hits(String pathPrefix) {
        List<String> out = new ArrayList<>();
        for (String h : hits) if (h.startsWith(pathPrefix)) out.add(h);
        return out;
    }

    public void clearHits() {
        hits.clear();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubAdServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        hits.add(query == null ? path : path + "?" + query);
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
        }
        Map<String, String> q = params(query);
        Map<String, Object> unit = units.get(q.get("adunit_id"));
        boolean knownMedia = data.get("media_key").equals(q.get("media_key"));

        if (path.equals("/api/v1/mda/media-conf")) {
            if (!knownMedia) { json(ex, failure("unknown media key")); return; }
            List<Object> list = new ArrayList<>();
            for (String id : q.getOrDefault("adunit_id", "").split(",")) {
                if (!units.containsKey(id)) continue;
                Map<String, Object> conf = new LinkedHashMap<>(units.get(id));
                conf.remove("ad");
                conf.remove("house_ad");
                list.add(fill(conf, id));
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("media", fill(data.get("media"), ""));
            body.put("adunits", list);
            json(ex, success(body));
        } else if (path.equals("/api/v1/mad/ads") || path.equals("/api/v1/mad/hads")) {
            String key = path.endsWith("/hads") ? "house_ad" : "ad";
            Object creative = unit == null ? null : creative(unit, key);
            if (!knownMedia) json(ex, failure("unknown media key"));
            else if (unit == null) json(ex, failure("unknown ad unit"));
            else if (creative == null) json(ex, failure("no fill"));
            else json(ex, success(Map.of(key.equals("ad") ? "ads" : "house_ads", creative)));
        } else if (path.equals("/api/v1/mda/network-log") || path.equals("/reward-callback")
                || path.equals("/error-report")) {
            json(ex, success(new LinkedHashMap<>()));
        } else if (path.startsWith("/track/")) {
            send(ex, 200, null, new byte[0]);
        } else if (path.equals("/landing")) {
            send(ex, 200, "text/html; charset=utf-8",
                    "<html><body><h1>Stub landing page</h1></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/vast/") && path.endsWith(".xml")) {
            Map<String, Object> u = units.get(path.substring(6, path.length() - 4));
            Map<String, Object> ad = u == null ? null : creative(u, "ad");
            Object adm = ad == null ? null : ad.get("adm");
            if (adm instanceof String && ((String) adm).startsWith("<VAST")) {
                send(ex, 200, "application/xml; charset=utf-8", ((String) adm).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, null, new byte[0]);
            }
        } else if (files.containsKey(path)) {
            send(ex, 200, path.endsWith(".mp4") ? "video/mp4" : "image/png", files.get(path));
        } else {
            send(ex, 404, null, new byte[0]);
        }
    }

    /** The unit's creative under key ("ad" or "house_ad") with placeholders filled; an object adm becomes its JSON text. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> creative(Map<String, Object> unit, String key) {
        if (!(unit.get(key) instanceof Map)) return null;
        Map<String, Object> c = (Map<String, Object>) fill(unit.get(key), (String) unit.get("adunit_id"));
        if (c.get("adm") instanceof Map) c.put("adm", Json.write(c.get("adm")));
        return c;
    }

    /** A deep copy of a data-file value with ${vast:NAME}, ${base} and ${unit} replaced in every string. */
    @SuppressWarnings("unchecked")
    private Object fill(Object v, String unitId) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), fill(e.getValue(), unitId));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(fill(o, unitId));
            return out;
        }
        if (!(v instanceof String)) return v;
        String s = (String) v;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) data.get("vast")).entrySet()) {
            s = s.replace("${vast:" + e.getKey() + "}", (String) e.getValue());
        }
        return s.replace("${base}", base).replace("${unit}", unitId);
    }

    /** The envelope that the SDK's JSONUtils.parseResponse reads. */
    private static Map<String, Object> success(Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("error_code", "0");
        m.put("error_message", "");
        m.put("data", body);
        return m;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> m = success(new LinkedHashMap<>());
        m.put("success", false);
        m.put("error_code", "");
        m.put("error_message", message);
        return m;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException raw) {
                // the SDK does not encode its values; keep such a value as it came
            }
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A solid-colour RGB PNG, written by hand (no AWT). */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /** Just enough JSON for the data file and the replies: objects keep their key order. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw error();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw error();
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c != '\\') { b.append(c); continue; }
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(c);
                    }
                }
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("stub-data.json: bad JSON near offset " + i);
        }

        @SuppressWarnings("unchecked")
        static String write(Object v) {
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object o : (List<Object>) v) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(o));
                }
                return b.append(']').toString();
            }
            if (!(v instanceof String)) return String.valueOf(v);
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
