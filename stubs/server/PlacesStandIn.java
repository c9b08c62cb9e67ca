// Stand-in for altergeo.ru (places search), api.wikimapia.org (search/box/object), www.panoramio.com (photos) with their
// images (static.panoramio.com, altergeo.ru/images), and the static maps of maps.google.com and static-maps.yandex.ru.
// Places come from data/places.txt: id, services (a = Altergeo, w = Wikimapia, p = Panoramio), town, title, street, about, lat, lon.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.*;

/**
 * Answers place searches, place lookups, photo listings, photo images and static map images from
 * the tab-separated data tables, so every result is the same local data ranked by great-circle
 * distance. Every image is drawn on the fly from seeded random numbers, unlike the public
 * services, which return their own live data, real photos and real map tiles.
 */
final class PlacesStandIn {
    /** The places of one service, with the distance (m) from (lat, lon) appended, nearest first. */
    static List<String[]> places(char service, double lat, double lon) {
        List<String[]> l = new ArrayList<>();
        for (String[] p : StandInServer.table("places.txt"))
            if (p[1].indexOf(service) >= 0) {
                String[] q = Arrays.copyOf(p, 9);
                q[8] = String.valueOf(StandInServer.distance(lat, lon, Double.parseDouble(p[6]), Double.parseDouble(p[7])));
                l.add(q);
            }
        l.sort(Comparator.comparingDouble((String[] p) -> Double.parseDouble(p[8])).thenComparing(p -> p[0]));
        return l;
    }

    static boolean matches(String[] p, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        return (p[3] + " " + p[5]).toLowerCase(Locale.ROOT).contains(q);
    }

    static String[] town(String name) {
        for (String[] t : StandInServer.table("towns.txt")) if (t[0].equals(name)) return t;
        return new String[]{name, "", "", "0", "0"};
    }

    static StandInServer.Answer altergeo(StandInServer.Request r) {
        double lat = StandInServer.num(r.get("lat")), lon = StandInServer.num(r.get("lng")), max = StandInServer.num(r.get("distance", "1000"));
        int offset = (int) StandInServer.num(r.get("offset", "0")), limit = (int) StandInServer.num(r.get("limit", "250"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<response>\r\n<status>ok</status>\r\n<places>\r\n");
        int n = 0;
        for (String[] p : places('a', lat, lon))
            if (Double.parseDouble(p[8]) <= max && matches(p, r.get("query")) && n++ >= offset && n <= offset + limit)
                x.append("<place>\r\n<id>").append(p[0]).append("</id>\r\n<title><![CDATA[").append(p[3]).append("]]></title>\r\n<country>")
                        .append(town(p[2])[2]).append("</country>\r\n<city>").append(p[2]).append("</city>\r\n<street>")
                        .append(StandInServer.esc(p[4])).append("</street>\r\n<about><![CDATA[").append(p[5]).append("]]></about>\r\n<lat>")
                        .append(p[6]).append("</lat>\r\n<lng>").append(p[7]).append("</lng>\r\n<distance>").append(Math.round(Double.parseDouble(p[8])))
                        .append("</distance>\r\n<image>http://altergeo.ru/images/places/").append(p[0]).append(".jpg</image>\r\n</place>\r\n");
        return StandInServer.xml(x.append("</places>\r\n</response>\r\n").toString());
    }

    static StandInServer.Answer wikimapia(StandInServer.Request r) {
        String f = r.get("function");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        if (f.equals("object")) {
            for (String[] p : StandInServer.table("places.txt"))
                if (p[0].equals(r.get("id")) && p[1].indexOf('w') >= 0) {
                    String[] t = town(p[2]);
                    return StandInServer.xml(x.append("<wm>\r\n<id>").append(p[0]).append("</id>\r\n<title>").append(StandInServer.esc(p[3]))
                            .append("</title>\r\n<country>").append(t[2]).append("</country>\r\n<state>").append(t[1]).append("</state>\r\n<place>")
                            .append(t[0]).append("</place>\r\n<place_local_name>").append(StandInServer.esc(p[5])).append("</place_local_name>\r\n<location>\r\n<lat>")
                            .append(p[6]).append("</lat>\r\n<lon>").append(p[7]).append("</lon>\r\n</location>\r\n</wm>\r\n").toString());
                }
            return StandInServer.NOT_FOUND;
        }
        List<String[]> found = new ArrayList<>();
        if (f.equals("search")) {
            for (String[] p : places('w', StandInServer.num(r.get("lat")), StandInServer.num(r.get("lon"))))
                if (matches(p, r.get("q")) && found.size() < StandInServer.num(r.get("count", "50"))) found.add(p);
        } else if (f.equals("box")) {
            double[] b = {StandInServer.num(r.get("lon_min")), StandInServer.num(r.get("lat_min")), StandInServer.num(r.get("lon_max")), StandInServer.num(r.get("lat_max"))};
            for (String[] p : places('w', (b[1] + b[3]) / 2, (b[0] + b[2]) / 2)) {
                double lat = Double.parseDouble(p[6]), lon = Double.parseDouble(p[7]);
                if (lon >= b[0] && lon <= b[2] && lat >= b[1] && lat <= b[3]) found.add(p);
            }
        } else return StandInServer.NOT_FOUND;
        x.append("<folder>\r\n<found>").append(found.size()).append("</found>\r\n");
        for (String[] p : found)
            x.append("<place id=\"").append(p[0]).append("\">\r\n<name>").append(StandInServer.esc(p[3])).append("</name>\r\n</place>\r\n");
        return StandInServer.xml(x.append("</folder>\r\n").toString());
    }

    /** JSON text with every non-ASCII character as a \\uXXXX escape (the client reads it through its escape-decoding readLine). */
    static String json(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.replace("\"", "'").toCharArray()) b.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return b.toString();
    }

    private static final String[] OWNERS = {"Andrey K.", "Olga_M", "traveller", "Sergey P.", "foto-kremen", "Natalia"};

    /** Panoramio: one JSON line (no CR/LF) of the photos inside the box. */
    static StandInServer.Answer panoramio(StandInServer.Request r) {
        double[] b = {StandInServer.num(r.get("minx")), StandInServer.num(r.get("miny")), StandInServer.num(r.get("maxx")), StandInServer.num(r.get("maxy"))};
        String size = r.get("size", "medium").equals("small") ? "small" : "medium";
        int from = (int) StandInServer.num(r.get("from", "0")), to = (int) StandInServer.num(r.get("to", "20")), n = 0;
        StringBuilder photos = new StringBuilder();
        for (String[] p : StandInServer.table("places.txt")) {
            double lat = Double.parseDouble(p[6]), lon = Double.parseDouble(p[7]);
            if (p[1].indexOf('p') < 0 || lon < b[0] || lon > b[2] || lat < b[1] || lat > b[3] || n++ < from || n > to) continue;
            // Owner, upload date and picture size are worked out from the place id by fixed rules
            // rather than taken from real photo metadata. For example, id 14 gives owner index 2
            // ("traveller"), owner id 1074 and the date 15 May 2009.
            int id = Integer.parseInt(p[0]), owner = id % OWNERS.length;
            photos.append(photos.length() > 0 ? "," : "").append("{\"photo_id\":").append(id).append(",\"photo_title\":\"").append(json(p[3]))
                    .append("\",\"photo_url\":\"http://www.panoramio.com/photo/").append(id).append("\",\"photo_file_url\":\"http://static.panoramio.com/photos/")
                    .append(size).append('/').append(id).append(".jpg\",\"longitude\":").append(p[7]).append(",\"latitude\":").append(p[6])
                    .append(",\"width\":").append(size.equals("small") ? 240 : 500).append(",\"height\":").append(size.equals("small") ? 180 : 375)
                    .append(",\"upload_date\":\"").append(1 + id % 28).append(' ').append(new String[]{"January", "March", "May", "July", "September", "November"}[id % 6])
                    .append(' ').append(2007 + id % 4).append("\",\"owner_id\":").append(1000 + owner * 37).append(",\"owner_name\":\"").append(OWNERS[owner])
                    .append("\",\"owner_url\":\"http://www.panoramio.com/user/").append(1000 + owner * 37).append("\"}");
        }
        return StandInServer.text("application/json", "{\"count\":" + n + ",\"has_more\":" + (n > to) + ",\"photos\":[" + photos
                + "],\"map_location\":{\"lat\":" + StandInServer.fmt((b[1] + b[3]) / 2, 6) + ",\"lon\":" + StandInServer.fmt((b[0] + b[2]) / 2, 6)
                + "}}");
    }

    /** A generated photo of a place (sky, sun, buildings from its id; its title at the bottom). */
    static StandInServer.Answer photo(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        String[] place = null;
        for (String[] p : StandInServer.table("places.txt")) if (p[0].equals(id)) place = p;
        if (place == null) return StandInServer.NOT_FOUND;
        // A path under small or medium gives 240 or 500 pixels wide, and the Altergeo image path
        // gives 160. The height is always three quarters of the width, a fixed shape that real
        // photos need not have.
        int w = path.contains("/small/") ? 240 : path.contains("/medium/") ? 500 : 160, h = w * 3 / 4;
        Random r = StandInServer.rnd(id);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = StandInServer.canvas(img, Color.WHITE);
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(0.55f + r.nextFloat() * 0.1f, 0.6f, 0.9f), 0, h * 2 / 3, new Color(0xF0E8D8)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFFE080));
        g.fillOval(r.nextInt(w - w / 8), r.nextInt(h / 4), w / 8, w / 8);
        for (int x = 0; x < w; ) {
            int bw = w / 12 + r.nextInt(w / 6), bh = h / 6 + r.nextInt(h / 2);
            g.setColor(Color.getHSBColor(r.nextFloat(), 0.25f, 0.45f + r.nextFloat() * 0.4f));
            g.fillRect(x, h * 5 / 6 - bh, bw, bh);
            x += bw + r.nextInt(w / 20 + 1);
        }
        g.setColor(new Color(0x4A7A3A));
        g.fillRect(0, h * 5 / 6, w, h - h * 5 / 6);
        StandInServer.label(g, place[3], 4, h - 5, Math.max(9, w / 22), Color.WHITE);
        return StandInServer.png(img);
    }

    // ---- static maps: Web Mercator, world pixels at zoom z ----

    static double wx(double lon, int z) { return (lon + 180) / 360 * (256 << z); }

    static double wy(double lat, int z) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (256 << z);
    }

    static int[] size(String s, String sep) {
        String[] p = s.split(sep);
        try {
            // Each side is clamped to 1..640, and a malformed or missing value falls back to 240
            // by 240. The Google service answers a missing size with an error instead of drawing a
            // default.
            return new int[]{Math.max(1, Math.min(640, Integer.parseInt(p[0].trim()))), Math.max(1, Math.min(640, Integer.parseInt(p[1].trim())))};
        } catch (RuntimeException e) { return new int[]{240, 240}; }
    }

    /** Draws the map: background and roads from the world grid, the data towns/streets/places in view, the path and the markers. */
    static StandInServer.Answer render(int[] size, double[] center, int zoom, List<double[]> markers, List<String> labels, List<double[]> path, boolean sat) {
        List<double[]> all = new ArrayList<>(markers);
        all.addAll(path);
        if (center == null) center = all.isEmpty() ? new double[]{0, 0} : all.get(0);
        if (zoom < 0) {
            zoom = 15;
            if (all.size() > 1) {
                double la0 = 90, la1 = -90, lo0 = 180, lo1 = -180;
                for (double[] p : all) { la0 = Math.min(la0, p[0]); la1 = Math.max(la1, p[0]); lo0 = Math.min(lo0, p[1]); lo1 = Math.max(lo1, p[1]); }
                center = new double[]{(la0 + la1) / 2, (lo0 + lo1) / 2};
                for (zoom = 17; zoom > 1; zoom--) if (wx(lo1, zoom) - wx(lo0, zoom) < size[0] - 30 && wy(la0, zoom) - wy(la1, zoom) < size[1] - 30) break;
            }
        }
        final int z = Math.max(0, Math.min(19, zoom)), w = size[0], h = size[1];
        final double ox = wx(center[1], z) - w / 2.0, oy = wy(center[0], z) - h / 2.0;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = StandInServer.canvas(img, sat ? new Color(0x3E4A2E) : new Color(0xEEE9DC));
        // The background cells, roads and their colours come from seeds of the grid position and
        // zoom, not from map data. Only the street and town labels, the place squares, the path
        // and the markers follow data coordinates, and the same view always gives the same
        // picture.
        for (long gx = (long) Math.floor(ox / 32); gx * 32 < ox + w; gx++)
            for (long gy = (long) Math.floor(oy / 32); gy * 32 < oy + h; gy++) {
                Random r = StandInServer.rnd(gx, gy, z);
                g.setColor(sat ? Color.getHSBColor(0.15f + r.nextFloat() * 0.15f, 0.35f, 0.25f + r.nextFloat() * 0.2f)
                        : r.nextInt(7) == 0 ? new Color(0xCDE6B4) : new Color(0xEEE9DC));
                g.fillRect((int) (gx * 32 - ox), (int) (gy * 32 - oy), 32, 32);
            }
        g.setStroke(new BasicStroke(3));
        g.setColor(sat ? new Color(0xB0A890) : Color.WHITE);
        for (long k = (long) Math.floor(ox / 64); k * 64 < ox + w; k++) if (StandInServer.rnd("x", k, z).nextInt(3) > 0) g.drawLine((int) (k * 64 - ox), 0, (int) (k * 64 - ox), h);
        for (long k = (long) Math.floor(oy / 64); k * 64 < oy + h; k++) if (StandInServer.rnd("y", k, z).nextInt(3) > 0) g.drawLine(0, (int) (k * 64 - oy), w, (int) (k * 64 - oy));
        Color ink = sat ? Color.WHITE : new Color(0x303030);
        for (String[] s : StandInServer.table("streets.txt"))
            if (z >= 12) StandInServer.label(g, s[1], (int) (wx(Double.parseDouble(s[3]), z) - ox), (int) (wy(Double.parseDouble(s[2]), z) - oy), 10, ink);
        for (String[] p : StandInServer.table("places.txt")) {
            int x = (int) (wx(Double.parseDouble(p[7]), z) - ox), y = (int) (wy(Double.parseDouble(p[6]), z) - oy);
            g.setColor(new Color(0x8040A0));
            if (z >= 14) g.fillRect(x - 2, y - 2, 5, 5);
        }
        for (String[] t : StandInServer.table("towns.txt"))
            StandInServer.label(g, t[0], (int) (wx(Double.parseDouble(t[4]), z) - ox), (int) (wy(Double.parseDouble(t[3]), z) - oy), 13, ink);
        g.setColor(new Color(0x2050E0));
        for (int i = 0; i + 1 < path.size(); i++)
            g.drawLine((int) (wx(path.get(i)[1], z) - ox), (int) (wy(path.get(i)[0], z) - oy), (int) (wx(path.get(i + 1)[1], z) - ox), (int) (wy(path.get(i + 1)[0], z) - oy));
        for (int i = 0; i < markers.size(); i++) {
            int x = (int) (wx(markers.get(i)[1], z) - ox), y = (int) (wy(markers.get(i)[0], z) - oy);
            g.setColor(new Color(0xE03020));
            g.fillOval(x - 7, y - 7, 14, 14);
            StandInServer.label(g, labels.get(i), x - 4, y + 5, 11, Color.WHITE);
        }
        StandInServer.label(g, StandInServer.fmt(center[0], 5) + ", " + StandInServer.fmt(center[1], 5) + "  z" + z, 3, h - 4, 9, ink);
        return StandInServer.png(img);
    }

    /** maps.google.com/maps/api/staticmap and /map: center=lat,lon, zoom, size=WxH, markers=[style|]lat,lon|..., path=[style|]lat,lon|... */
    static StandInServer.Answer googleMap(StandInServer.Request r) {
        List<double[]> markers = new ArrayList<>(), path = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        String label = "";
        for (String t : r.get("markers").split("\\|")) {
            if (t.startsWith("label:")) label = t.substring(6);
            double[] p = GeoStandIn.point(t);
            if (p != null) { markers.add(p); labels.add(label); }
        }
        for (String t : r.get("path").split("\\|")) if (GeoStandIn.point(t) != null) path.add(GeoStandIn.point(t));
        double[] center = GeoStandIn.point(r.get("center"));
        if (center == null && !r.get("center").isEmpty()) {
            GeoStandIn.Address a = GeoStandIn.forward(r.get("center"));
            if (a != null) center = new double[]{a.lat, a.lon};
        }
        String z = r.get("zoom");
        return render(size(r.get("size", "240x240"), "x"), center, z.matches("\\d+") ? Integer.parseInt(z) : center == null ? -1 : 14,
                markers, labels, path, r.get("maptype").startsWith("hybrid") || r.get("maptype").equals("satellite"));
    }

    /** static-maps.yandex.ru/1.x/: ll=lon,lat, z, size=W,H, l=map|sat, pt=lon,lat[,style]~..., pl=[style,]lon,lat,lon,lat,... */
    static StandInServer.Answer yandexMap(StandInServer.Request r) {
        List<double[]> markers = new ArrayList<>(), path = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String t : r.get("pt").split("~")) {
            String[] p = t.split(",");
            if (p.length >= 2 && !Double.isNaN(StandInServer.num(p[0])) && !Double.isNaN(StandInServer.num(p[1]))) {
                markers.add(new double[]{StandInServer.num(p[1]), StandInServer.num(p[0])});
                labels.add(String.valueOf(markers.size()));
            }
        }
        List<Double> nums = new ArrayList<>();
        for (String t : r.get("pl").split(",")) if (!Double.isNaN(StandInServer.num(t))) nums.add(StandInServer.num(t));
        for (int i = 0; i + 1 < nums.size(); i += 2) path.add(new double[]{nums.get(i + 1), nums.get(i)});
        String[] ll = r.get("ll").split(",");
        double[] center = ll.length == 2 && !Double.isNaN(StandInServer.num(ll[0])) ? new double[]{StandInServer.num(ll[1]), StandInServer.num(ll[0])} : null;
        String z = r.get("z");
        return render(size(r.get("size", "240,240"), ","), center, z.matches("\\d+") ? Integer.parseInt(z) : center == null ? -1 : 14,
                markers, labels, path, r.get("l").contains("sat"));
    }
}
