// Stand-in for mobile.maps.yandex.net (cell-id location), the Google Maps geocoding, elevation and directions XML APIs
// (maps.google.com/maps/api/...) and api.privatbank.ua (ATMs); from data/cells.txt, data/towns.txt and data/streets.txt.
import java.util.*;

final class GeoStandIn {
    /** A place found by (reverse) geocoding: a towns.txt row, maybe a street with a house number, and its position. */
    static final class Address {
        String[] town; String street; int number; double lat, lon;

        String formatted() {
            return (street == null ? "" : street + ", " + number + ", ") + town[0] + ", " + town[1] + ", " + town[2];
        }

        void xml(StringBuilder x) {
            x.append("<result>\r\n<type>").append(street == null ? "locality" : "street_address").append("</type>\r\n<formatted_address>")
                    .append(StandInServer.esc(formatted())).append("</formatted_address>\r\n");
            if (street != null) {
                component(x, String.valueOf(number), String.valueOf(number), "street_number");
                component(x, street, street, "route");
            }
            component(x, town[0], town[0], "locality");
            component(x, town[1], town[1], "administrative_area_level_1");
            component(x, town[2], town[2].equals("Россия") ? "RU" : "UA", "country");
            location(x.append("<geometry>\r\n"), "location", lat, lon);
            x.append("<location_type>").append(street == null ? "APPROXIMATE" : "ROOFTOP").append("</location_type>\r\n</geometry>\r\n</result>\r\n");
        }
    }

    static void component(StringBuilder x, String longName, String shortName, String type) {
        x.append("<address_component>\r\n<long_name>").append(StandInServer.esc(longName)).append("</long_name>\r\n<short_name>")
                .append(StandInServer.esc(shortName)).append("</short_name>\r\n<type>").append(type).append("</type>\r\n</address_component>\r\n");
    }

    static void location(StringBuilder x, String tag, double lat, double lon) {
        x.append('<').append(tag).append(">\r\n<lat>").append(StandInServer.fmt(lat, 7)).append("</lat>\r\n<lng>")
                .append(StandInServer.fmt(lon, 7)).append("</lng>\r\n</").append(tag).append(">\r\n");
    }

    static double[] point(String s) {
        String[] p = s.trim().split("\\s*,\\s*");
        return p.length == 2 && p[0].matches("-?\\d+(\\.\\d+)?") && p[1].matches("-?\\d+(\\.\\d+)?")
                ? new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
    }

    static String[] nearest(List<String[]> rows, int latCol, double lat, double lon) {
        String[] best = null;
        for (String[] r : rows)
            if (best == null || StandInServer.distance(lat, lon, Double.parseDouble(r[latCol]), Double.parseDouble(r[latCol + 1]))
                    < StandInServer.distance(lat, lon, Double.parseDouble(best[latCol]), Double.parseDouble(best[latCol + 1]))) best = r;
        return best;
    }

    static List<String[]> streetsOf(String town) {
        List<String[]> l = new ArrayList<>();
        for (String[] s : StandInServer.table("streets.txt")) if (s[0].equals(town)) l.add(s);
        return l;
    }

    /** Reverse geocoding: the nearest town, and its nearest street within 3 km (house number from the position). */
    static Address reverse(double lat, double lon) {
        Address a = new Address();
        a.town = nearest(StandInServer.table("towns.txt"), 3, lat, lon);
        String[] s = nearest(streetsOf(a.town[0]), 2, lat, lon);
        if (s != null && StandInServer.distance(lat, lon, Double.parseDouble(s[2]), Double.parseDouble(s[3])) < 3000) {
            a.street = s[1];
            // The house number, 1 to 120, is computed from the coordinates, while Google's
            // geocoder reports the real house.
            a.number = 1 + (int) Math.abs(Math.round(lat * 20000) + Math.round(lon * 20000)) % 120;
        }
        a.lat = lat;
        a.lon = lon;
        return a;
    }

    /** Forward geocoding of "street, city" / "country,region,city,street,number" / "city,region" / "city" texts; null if unknown. */
    static Address forward(String text) {
        // Only places in towns.txt and streets.txt are found and anything else gives ZERO_RESULTS,
        // whereas Google's geocoder searches its whole map.
        List<String> parts = new ArrayList<>();
        for (String p : text.toLowerCase(Locale.ROOT).split(",")) parts.add(p.trim());
        Address a = new Address();
        int score = 0;
        for (String[] t : StandInServer.table("towns.txt")) {
            int sc = parts.contains(t[0].toLowerCase(Locale.ROOT)) ? 2 : 0;
            if (sc > 0 && parts.contains(t[1].toLowerCase(Locale.ROOT))) sc++;
            if (sc > score) { score = sc; a.town = t; }
        }
        for (String[] s : StandInServer.table("streets.txt")) {
            String name = s[1].toLowerCase(Locale.ROOT), core = name.replaceAll("^(улица|проспект|переулок|площадь|бульвар) | (улица|проспект)$", "");
            if (a.town != null && !a.town[0].equals(s[0]) || a.street != null) continue;
            for (String p : parts)
                if (p.equals(name) || p.length() > 2 && (p.contains(core) || core.equals(p))) {
                    a.street = s[1];
                    a.lat = Double.parseDouble(s[2]);
                    a.lon = Double.parseDouble(s[3]);
                    if (a.town == null) for (String[] t : StandInServer.table("towns.txt")) if (t[0].equals(s[0])) a.town = t;
                }
        }
        if (a.town == null) return null;
        if (a.street == null) {
            a.lat = Double.parseDouble(a.town[3]);
            a.lon = Double.parseDouble(a.town[4]);
            return a;
        }
        a.number = 1;
        for (String p : parts) if (p.matches("\\d{1,4}")) a.number = Integer.parseInt(p);
        // A street address is placed 0.00001° east per house number modulo 100 from the street's
        // point, not at the house's real position.
        a.lon += (a.number % 100) * 0.00001;
        return a;
    }

    static StandInServer.Answer geocode(StandInServer.Request r) {
        double[] p = point(r.get("latlng"));
        Address a = p != null ? reverse(p[0], p[1]) : forward(r.get("address"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GeocodeResponse>\r\n<status>")
                .append(a == null ? "ZERO_RESULTS" : "OK").append("</status>\r\n");
        if (a != null) a.xml(x);
        return StandInServer.xml(x.append("</GeocodeResponse>\r\n").toString());
    }

    static double elevation(double lat, double lon) {
        // Elevation here is a fixed wave formula of latitude and longitude around 70 m, where
        // Google's Elevation API returns terrain heights. The resolution is always reported as
        // 152.7032318.
        return 70 + 45 * Math.sin(lat * 3.1) * Math.cos(lon * 2.3) + 12 * Math.sin(lat * 41 + lon * 37) + 4 * Math.cos(lat * 211);
    }

    static StandInServer.Answer elevation(String locations) {
        StringBuilder x = new StringBuilder();
        for (String l : locations.split("\\|")) {
            double[] p = point(l);
            if (p == null) return StandInServer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ElevationResponse>\r\n<status>INVALID_REQUEST</status>\r\n</ElevationResponse>\r\n");
            location(x.append("<result>\r\n"), "location", p[0], p[1]);
            x.append("<elevation>").append(StandInServer.fmt(elevation(p[0], p[1]), 7)).append("</elevation>\r\n<resolution>152.7032318</resolution>\r\n</result>\r\n");
        }
        return StandInServer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ElevationResponse>\r\n<status>OK</status>\r\n" + x + "</ElevationResponse>\r\n");
    }

    static StandInServer.Answer cell(StandInServer.Request r) {
        try {
            long[] q = {Long.parseLong(r.get("countrycode")), Long.parseLong(r.get("operatorid")), Long.parseLong(r.get("lac")), Long.parseLong(r.get("cellid"))};
            for (String[] c : StandInServer.rows(new java.io.File(System.getProperty("standin.data", "stubs/server/data"), "cells.txt"), "\\s+"))
                if (Long.parseLong(c[0]) == q[0] && Long.parseLong(c[1]) == q[1] && Long.parseLong(c[2]) == q[2] && Long.parseLong(c[3]) == q[3])
                    return StandInServer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<location source=\"FoundByCellID\">\r\n<coordinates latitude=\""
                            + c[4] + "\" longitude=\"" + c[5] + "\" nlatitude=\"" + StandInServer.fmt(Double.parseDouble(c[4]) + 0.0009, 4)
                            + "\" nlongitude=\"" + StandInServer.fmt(Double.parseDouble(c[5]) + 0.0014, 4) + "\"/>\r\n</location>\r\n");
        } catch (NumberFormatException e) { }
        return StandInServer.NOT_FOUND;
    }

    private static final String[] COMPASS = {"север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад"};

    static String duration(int s) {
        int m = Math.max(1, (s + 30) / 60);
        return m < 60 ? m + " мин." : m / 60 + " ч." + (m % 60 > 0 ? " " + m % 60 + " мин." : "");
    }

    static String distance(int m) {
        return m < 100 ? m + " м" : m < 10000 ? StandInServer.fmt(m / 1000.0, 1).replace('.', ',') + " км" : (m + 500) / 1000 + " км";
    }

    static void polyline(StringBuilder s, double[][] pts) {
        long plat = 0, plon = 0;
        for (double[] p : pts)
            for (int k = 0; k < 2; k++) {
                long v = Math.round(p[k] * 1e5), d = v - (k == 0 ? plat : plon);
                if (k == 0) plat = v; else plon = v;
                d = d < 0 ? ~(d << 1) : d << 1;
                for (; d >= 0x20; d >>= 5) s.append((char) ((0x20 | (d & 0x1f)) + 63));
                s.append((char) (d + 63));
            }
    }

    /** Directions: both ends geocoded ("lat,lon" or an address), 3-6 steps between them bent off the straight line. */
    static StandInServer.Answer directions(StandInServer.Request r) {
        String o = r.get("origin"), d = r.get("destination"), mode = r.get("mode", "driving").toUpperCase(Locale.ROOT);
        double[] po = point(o), pd = point(d);
        Address from = po != null ? reverse(po[0], po[1]) : forward(o), to = pd != null ? reverse(pd[0], pd[1]) : forward(d);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DirectionsResponse>\r\n<status>");
        if (from == null || to == null) return StandInServer.xml(x.append("NOT_FOUND</status>\r\n</DirectionsResponse>\r\n").toString());
        Random rnd = StandInServer.rnd(o, d);
        // Routes here are the straight line between the two ends, split into 3 to 6 legs bent
        // sideways at random, at fixed speeds of 1.3, 4 or 11 m/s. Google's Directions API instead
        // follows real roads.
        int n = 3 + rnd.nextInt(4), totalS = 0, totalM = 0, longest = 0;
        double speed = mode.equals("WALKING") ? 1.3 : mode.equals("BICYCLING") ? 4 : 11;
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, bend = i == 0 || i == n ? 0 : (rnd.nextDouble() - 0.5) * 0.3;
            pts[i] = new double[]{from.lat + (to.lat - from.lat) * t - (to.lon - from.lon) * bend, from.lon + (to.lon - from.lon) * t + (to.lat - from.lat) * bend};
        }
        StringBuilder steps = new StringBuilder();
        String summary = "", highway = (to.town[2].equals("Россия") ? "Р-" : "Т-") + (1000 + rnd.nextInt(9000));
        double lastBearing = 0;
        for (int i = 0; i < n; i++) {
            double[] a = pts[i], b = pts[i + 1];
            int m = (int) Math.round(StandInServer.distance(a[0], a[1], b[0], b[1])), s = (int) Math.max(1, Math.round(m / speed));
            double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0])), turn = (bearing - lastBearing + 540) % 360 - 180;
            Address on = reverse((a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
            // A leg is named after a streets.txt street within 3 km of its midpoint, otherwise
            // after an invented highway number.
            String road = on.street != null ? on.street.replace("улица", "ул.").replace("проспект", "просп.") : highway;
            if (m >= longest) { longest = m; summary = road; }
            String how = i == 0 ? "Направляйтесь на <b>" + COMPASS[(int) Math.round((bearing + 360) / 45) % 8] + "</b> по <b>" + road + "</b>"
                    : Math.abs(turn) < 20 ? "Продолжайте движение прямо по <b>" + road + "</b>"
                    : "Поверните <b>" + (turn > 0 ? "направо" : "налево") + "</b> на <b>" + road + "</b>";
            steps.append("<step>\r\n<travel_mode>").append(mode).append("</travel_mode>\r\n");
            location(steps, "start_location", a[0], a[1]);
            location(steps, "end_location", b[0], b[1]);
            polyline(steps.append("<polyline>\r\n<points>"), new double[][]{a, b});
            steps.append("</points>\r\n</polyline>\r\n<duration>\r\n<value>").append(s).append("</value>\r\n<text>").append(duration(s))
                    .append("</text>\r\n</duration>\r\n<html_instructions>").append(StandInServer.esc(how)).append("</html_instructions>\r\n<distance>\r\n<value>")
                    .append(m).append("</value>\r\n<text>").append(distance(m)).append("</text>\r\n</distance>\r\n</step>\r\n");
            totalS += s;
            totalM += m;
            lastBearing = bearing;
        }
        x.append("OK</status>\r\n<route>\r\n<summary>").append(StandInServer.esc(summary)).append("</summary>\r\n<leg>\r\n").append(steps)
                .append("<duration>\r\n<value>").append(totalS).append("</value>\r\n<text>").append(duration(totalS)).append("</text>\r\n</duration>\r\n")
                .append("<distance>\r\n<value>").append(totalM).append("</value>\r\n<text>").append(distance(totalM)).append("</text>\r\n</distance>\r\n");
        location(x, "start_location", from.lat, from.lon);
        location(x, "end_location", to.lat, to.lon);
        x.append("<start_address>").append(StandInServer.esc(from.formatted())).append("</start_address>\r\n<end_address>")
                .append(StandInServer.esc(to.formatted())).append("</end_address>\r\n</leg>\r\n<copyrights>Картографические данные © stand-in</copyrights>\r\n");
        polyline(x.append("<overview_polyline>\r\n<points>"), pts);
        return StandInServer.xml(x.append("</points>\r\n</overview_polyline>\r\n</route>\r\n</DirectionsResponse>\r\n").toString());
    }

    private static final String[] ATM_PLACES = {"Отделение ПриватБанка", "Супермаркет «Сильпо»", "ТЦ «Европа»", "АЗС «ОККО»",
            "Железнодорожный вокзал", "Гипермаркет «Эпицентр»", "Универмаг «Центральный»", "Автовокзал"};

    /** PrivatBank ATMs of a town: 5-8 machines placed around its centre from the town name, addressed at its nearest streets. */
    static StandInServer.Answer atms(String city) {
        // ATMs are invented: 5 to 8 points scattered around the towns.txt centre, where
        // PrivatBank's API lists real machines. An unknown town gives an empty infrastructure
        // element.
        String[] town = null;
        for (String[] t : StandInServer.table("towns.txt")) if (t[0].equalsIgnoreCase(city.trim())) town = t;
        if (town == null) return StandInServer.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<infrastructure/>\r\n");
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<infrastructure>\r\n");
        Random r = StandInServer.rnd(town[0]);
        double lat0 = Double.parseDouble(town[3]), lon0 = Double.parseDouble(town[4]);
        for (int i = 0, n = 5 + r.nextInt(4); i < n; i++) {
            double lat = lat0 + (r.nextDouble() - 0.5) * 0.03, lon = lon0 + (r.nextDouble() - 0.5) * 0.045;
            String[] s = nearest(streetsOf(town[0]), 2, lat, lon);
            String addr = town[2] + "," + town[1] + ",город " + town[0] + "," + (s == null ? "улица Центральная" : s[1]) + "," + (1 + r.nextInt(90));
            x.append("<device type=\"ATM\" cityRU=\"").append(StandInServer.esc(town[0])).append("\" fullAddressRu=\"").append(StandInServer.esc(addr))
                    .append("\" placeRu=\"").append(StandInServer.esc(ATM_PLACES[(i + r.nextInt(3)) % ATM_PLACES.length])).append("\" latitude=\"")
                    .append(StandInServer.fmt(lat, 6)).append("\" longitude=\"").append(StandInServer.fmt(lon, 6)).append("\"/>\r\n");
        }
        return StandInServer.xml(x.append("</infrastructure>\r\n").toString());
    }
}
