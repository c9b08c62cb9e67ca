// Stand-in for every outside service of the MIDlet: an HTTP proxy-style server (requests with absolute URIs,
// dispatched on host + path to the *StandIn classes) plus the SMTP server (SmtpStandIn); shared helpers.
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Listens on the loopback address for HTTP requests, takes the host from an absolute target or
 * from the Host header, and routes each request by host and path to the handlers. The mail
 * listener is started alongside. One daemon thread serves each connection and loops over its
 * requests until the client asks to close.
 */
public final class StandInServer {
    private static int port = -1;

    /** Starts the HTTP stand-in on 127.0.0.1:httpPort (0 = any) and SMTP on 127.0.0.1:smtpPort; returns the HTTP port. */
    public static synchronized int start(int httpPort, int smtpPort, File mailDir) throws IOException {
        // After the first call, later calls return the first port and ignore their own arguments,
        // so a second mail directory or port has no effect.
        if (port >= 0) return port;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        final ServerSocket http = new ServerSocket(httpPort, 50, InetAddress.getByName("127.0.0.1"));
        SmtpStandIn.start(smtpPort, mailDir);
        daemon(() -> {
            try {
                for (;;) { Socket s = http.accept(); daemon(() -> serve(s)); }
            } catch (IOException e) { }
        });
        return port = http.getLocalPort();
    }

    public static void main(String[] a) throws Exception {
        System.out.println(start(Integer.parseInt(a[0]), Integer.parseInt(a[1]), new File(a[2])));
        Thread.sleep(Long.MAX_VALUE);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** One request: host and path, the query and form parameters (repeated ones joined by '|'). */
    static final class Request {
        String host, path;
        final Map<String, String> params = new HashMap<>();
        String get(String k, String dflt) { String v = params.get(k); return v == null ? dflt : v; }
        String get(String k) { return get(k, ""); }
    }

    /** One answer: status, content type and body. */
    static final class Answer {
        final int code; final String type; final byte[] body;
        Answer(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    static final Answer NOT_FOUND = new Answer(404, "text/plain; charset=utf-8", "Not Found\r\n".getBytes(StandardCharsets.UTF_8));

    static Answer text(String type, String s) { return new Answer(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Answer xml(String s) { return text("text/xml", s); }

    static Answer png(BufferedImage img) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", b); } catch (IOException e) { throw new UncheckedIOException(e); }
        return new Answer(200, "image/png", b.toByteArray());
    }

    private static void serve(Socket so) {
        try (Socket s = so) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                String[] rl = line.split(" ");
                Map<String, String> hdr = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int c = h.indexOf(':');
                    if (c > 0) hdr.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
                // A request body is read only by Content-Length. A chunked body is not decoded,
                // unlike a full HTTP/1.1 server, and its bytes would be taken as the next request
                // line.
                byte[] body = new byte[Integer.parseInt(hdr.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                Answer a;
                try {
                    a = dispatch(request(rl[1], hdr.get("host"), body));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    a = new Answer(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write(("HTTP/1.1 " + a.code + (a.code == 200 ? " OK" : a.code == 404 ? " Not Found" : " Error")
                        + "\r\nContent-Type: " + a.type + "\r\nContent-Length: " + a.body.length
                        + "\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!rl[0].equals("HEAD")) out.write(a.body);
                out.flush();
                if ("close".equalsIgnoreCase(hdr.get("connection")) || line.endsWith("HTTP/1.0")
                        && !"keep-alive".equalsIgnoreCase(hdr.get("connection"))) return;
            }
        } catch (IOException | RuntimeException e) { }
    }

    /** A CRLF (or LF) terminated ISO-8859-1 line, null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static Request request(String target, String hostHeader, byte[] body) {
        Request r = new Request();
        String host = hostHeader == null ? "" : hostHeader;
        if (target.startsWith("http://")) {
            int p = target.indexOf('/', 7);
            host = target.substring(7, p < 0 ? target.length() : p);
            target = p < 0 ? "/" : target.substring(p);
        }
        r.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) parse(target.substring(q + 1), r.params);
        if (body.length > 0) parse(new String(body, StandardCharsets.UTF_8), r.params);
        return r;
    }

    private static void parse(String query, Map<String, String> into) {
        for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = decode(e < 0 ? kv : kv.substring(0, e)), v = e < 0 ? "" : decode(kv.substring(e + 1));
            into.merge(k, v, (x, y) -> x + "|" + y);
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }

    private static Answer dispatch(Request r) {
        String p = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        switch (r.host) {
            case "informer.gismeteo.ru":
                if (p.startsWith("/xml/") && p.endsWith("_1.xml")) return WeatherStandIn.informer(p.substring(5, p.length() - 6));
                if (p.matches("/G\\d+-(W1|P|1)\\.GIF")) return WeatherStandIn.chart(p.substring(2, p.indexOf('-')), p.substring(p.indexOf('-') + 1, p.length() - 4));
                break;
            case "updates.example":
            case "weather-app.example":
                if (p.equals("/Weather.jad")) return WeatherStandIn.descriptor(r.host);
                if (p.equals("/Weather.jar")) return WeatherStandIn.jar();
                break;
            case "www.ukrbanks.info":
            case "www.rusbanks.info":
                if (p.endsWith(".jpg")) return WeatherStandIn.bankInformer(r.host, p);
                break;
            case "www.hyrax.ru":
                if (p.equals("/cgi-bin/bn_xml5.cgi")) return WeatherStandIn.horoscope();
                break;
            case "shortiki.com":
                if (p.equals("/rss.php")) return WeatherStandIn.shortiki();
                break;
            case "translate.google.com":
                if (p.equals("/translate_tts")) return WeatherStandIn.speech(r.get("q"));
                break;
            case "maps.google.com":
                if (p.equals("/maps/api/staticmap") || p.equals("/map")) return PlacesStandIn.googleMap(r);
                if (p.equals("/maps/api/geocode/xml")) return GeoStandIn.geocode(r);
                if (p.equals("/maps/api/elevation/xml")) return GeoStandIn.elevation(r.get("locations"));
                if (p.equals("/maps/api/directions/xml")) return GeoStandIn.directions(r);
                break;
            case "static-maps.yandex.ru":
                if (p.equals("/1.x")) return PlacesStandIn.yandexMap(r);
                break;
            case "mobile.maps.yandex.net":
                if (p.equals("/cellid_location")) return GeoStandIn.cell(r);
                break;
            case "api.privatbank.ua":
                if (p.equals("/p24api/infrastructure")) return GeoStandIn.atms(r.get("city"));
                break;
            case "www.panoramio.com":
                if (p.equals("/map/get_panoramas.php")) return PlacesStandIn.panoramio(r);
                break;
            case "static.panoramio.com":
            case "altergeo.ru":
                if (p.equals("/openapi/v1/places/search")) return PlacesStandIn.altergeo(r);
                if (p.matches("/(photos/(small|medium)|images/places)/\\d+\\.jpg")) return PlacesStandIn.photo(p);
                break;
            case "api.wikimapia.org":
                if (p.equals("/")) return PlacesStandIn.wikimapia(r);
                break;
            default:
        }
        // Unlike a real proxy, this never forwards to the network: any host or path not listed
        // above gets 404.
        return NOT_FOUND;
    }

    // ---- data files (UTF-8, one row a line, fields split by TAB; '#' lines are comments) ----

    static List<String[]> table(String name) {
        return rows(new File(System.getProperty("standin.data", "stubs/server/data"), name), "\t");
    }

    static List<String[]> rows(File f, String sep) {
        List<String[]> out = new ArrayList<>();
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                if (!l.trim().isEmpty() && !l.startsWith("#")) out.add(l.trim().split(sep));
        } catch (IOException e) { }
        return out;
    }

    // ---- numbers, text and drawing ----

    /** A deterministic pseudo-random generator seeded by the given parts. */
    static Random rnd(Object... parts) { return new Random(Arrays.deepHashCode(parts) * 0x5DEECE66DL + 11); }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    static String fmt(double v, int decimals) { return String.format(Locale.ROOT, "%." + decimals + "f", v); }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static Graphics2D canvas(BufferedImage img, Color bg) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    /** Draws text when a font is available (headless JDKs without fonts just skip it). */
    static void label(Graphics2D g, String s, int x, int y, int size, Color c) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            g.setColor(c);
            g.drawString(s, x, y);
        } catch (Throwable t) { }
    }
}
