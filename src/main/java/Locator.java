// Locator: the cell-id "Локатор" (cell codes from the phone's properties -> coordinates, address, routes) and the traffic counter.
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * All state is static: init fills the cell codes, refresh turns them into latitude and longitude,
 * and locate turns those into the address fields the getters return.
 */
public final class Locator {
    /**
     * Coordinates are kept as the text from the answers; they stay "" until a cell is resolved.
     */
    public static String latitude = "", longitude = "";
    public static String countryCode = "", networkCode = "", cellCode = "", lacCode = "";
    public static String googleKey = "YOUR_GOOGLE_API_KEY", yandexKey = "YOUR_YANDEX_API_KEY";
    public static Random random = new Random();
    /**
     * Sum of all response bodies read by Downloader.load.
     */
    public static int bytesReceived;
    public static boolean demoMode = false;

    private static final String GOOGLE = "http://maps.google.com/maps/api/";
    // property names of the cell id, LAC, MCC and MNC on Nokia, Siemens, Motorola, Sony Ericsson, LG and others
    private static final String[][] CELL_PROPERTIES = {
        {"com.nokia.mid.cellid", "Cell-ID", "CellID", "phone.cid", "com.sonyericsson.net.cellid", "com.lge.net.cellid", "cellid"},
        {"com.nokia.mid.lac", "LocAreaCode", "phone.lac", "com.sonyericsson.net.lac", "com.lge.net.lac", "lac"},
        {"com.nokia.mid.countrycode", "phone.mcc", "com.sonyericsson.net.cmcc", "com.sonyericsson.net.mcc", "com.lge.net.mcc", "mcc"},
        {"com.nokia.mid.networkid", "phone.mnc", "com.sonyericsson.net.cmnc", "com.sonyericsson.net.mnc", "com.lge.net.mnc", "mnc"}};
    /**
     * parseAddress fills the four address fields, and locate fills altitude.
     */
    private static String street = "", city = "", region = "", country = "", altitude = "";
    /**
     * The cell key and the "lat,lon" last resolved, used to skip repeated requests.
     */
    private static String resolvedCell = "", locatedAt = "";

    public static void init() {
        // For each code, the first property with a non-blank value wins, and later names are tried
        // only while the code is still empty.
        String[] cell = new String[4];
        for (int i = 0; i < 4; i++) {
            cell[i] = "";
            for (int j = 0; j < CELL_PROPERTIES[i].length && cell[i].length() == 0; j++) {
                String value = System.getProperty(CELL_PROPERTIES[i][j]);
                if (!isEmpty(value)) {
                    value = value.trim();
                    // Nokia's networkid reads "MNC (operator)"
                    cell[i] = value.indexOf(' ') > 0 ? value.substring(0, value.indexOf(' ')) : value;
                }
            }
        }
        // Every init overwrites all four codes, so a cell that can no longer be read clears them
        // to "".
        cellCode = cell[0];
        lacCode = cell[1];
        countryCode = cell[2];
        networkCode = cell[3];
    }

    public static boolean isAdvanced() {
        return !isEmpty(cellCode);
    }

    // re-reads the cell and, when it changed, asks Yandex where it is; an unknown cell (404) keeps the coordinates
    public static void refresh() {
        init();
        // The key looks like "1234/56/250/01" (cell/lac/mcc/mnc).
        String cell = cellCode + "/" + lacCode + "/" + countryCode + "/" + networkCode;
        // Skips the request when no cell id is known, or when this cell is already resolved and a
        // latitude exists; && binds tighter than ||.
        if (!isAdvanced() || cell.equals(resolvedCell) && !isEmpty(latitude)) return;
        try {
            if (parseCell(fetch("http://mobile.maps.yandex.net/cellid_location/?cellid=" + cellCode + "&operatorid=" + networkCode
                    + "&countrycode=" + countryCode + "&lac=" + lacCode)))
                resolvedCell = cell;
        } catch (Throwable e) {
        }
    }

    static boolean parseCell(String xml) {
        // Needs "<coordinates" and both attributes; each attribute is read from its first
        // occurrence in the whole answer.
        if (xml == null || xml.indexOf("<coordinates") == -1) return false;
        String lat = attribute(xml, "latitude"), lon = attribute(xml, "longitude");
        if (isEmpty(lat) || isEmpty(lon)) return false;
        // The coordinates change only when both values are present.
        latitude = lat;
        longitude = lon;
        return true;
    }

    // reverse geocoding (street, city, region, country) and elevation of the current coordinates
    public static void locate() {
        String at = joinCoords(latitude, longitude);
        // Nothing is requested without coordinates or when this position was already geocoded.
        if (isEmpty(latitude) || isEmpty(longitude) || at.equals(locatedAt)) return;
        try {
            // locatedAt is set only when the address parsed; the elevation is requested either
            // way.
            if (parseAddress(fetch(GOOGLE + "geocode/xml?latlng=" + at + "&sensor=false&language=ru"))) locatedAt = at;
            String xml = fetch(GOOGLE + "elevation/xml?locations=" + at + "&sensor=false");
            if (xml != null && value(xml, "status").equals("OK")) {
                altitude = value(xml, "elevation");
                int dot = altitude.indexOf('.');
                // Cut to one decimal, e.g. "152.3456" -> "152.3"; a shorter value is kept as it
                // is.
                if (dot != -1 && altitude.length() > dot + 2) altitude = altitude.substring(0, dot + 2);
            }
        } catch (Throwable e) {
            // Clearing locatedAt makes the next locate retry both requests.
            locatedAt = "";
        }
    }

    static boolean parseAddress(String xml) {
        // A status other than OK keeps the previous address; OK clears all four fields before
        // filling them.
        if (xml == null || !value(xml, "status").equals("OK")) return false;
        String result = value(xml, "result"), number = "";
        street = city = region = country = "";
        int from = 0, to;
        // Walks each address_component of the first result, and `from = to` resumes after it.
        // Types are matched with the surrounding > and <, so ">locality<" does not match
        // "sublocality"; a later component of the same type overwrites an earlier one.
        while ((from = result.indexOf("<address_component>", from)) != -1 && (to = result.indexOf("</address_component>", from)) != -1) {
            String part = result.substring(from, to), name = value(part, "long_name");
            from = to;
            if (part.indexOf(">route<") != -1) street = name;
            else if (part.indexOf(">street_number<") != -1) number = name;
            else if (part.indexOf(">locality<") != -1) city = name;
            else if (part.indexOf(">administrative_area_level_1<") != -1) region = name;
            else if (part.indexOf(">country<") != -1) country = name;
        }
        // E.g. "Main St" and "5" -> "Main St, 5"; a number alone -> "5".
        if (number.length() != 0) street = street.length() == 0 ? number : street + ", " + number;
        return true;
    }

    // address -> {lat, lon}, null when the address is not found
    public static String[] geocode(String address) {
        try {
            return parseGeocode(fetch(GOOGLE + "geocode/xml?address=" + encodeQuery(address) + "&sensor=false&language=ru"));
        } catch (Throwable e) {
            return null;
        }
    }

    static String[] parseGeocode(String xml) {
        if (xml == null || !value(xml, "status").equals("OK")) return null;
        // Reads the first location inside geometry; a missing tag gives "" rather than null.
        String location = value(value(xml, "geometry"), "location");
        return new String[]{value(location, "lat"), value(location, "lng")};
    }

    // steps {mode, polyline, "lat,lon" start, "lat,lon" end, duration, instruction, distance}, then {from, to, start, end, time, distance}; empty when no route
    public static Vector buildRoute(String from, String to, int mode) {
        try {
            return parseRoute(fetch(GOOGLE + "directions/xml?origin=" + encodeQuery(from) + "&destination=" + encodeQuery(to)
                    + "&mode=" + new String[]{"driving", "walking", "bicycling"}[mode] + "&sensor=false&language=ru"));
        } catch (Throwable e) {
            return new Vector();
        }
    }

    static Vector parseRoute(String xml) {
        Vector route = new Vector();
        // Empty on a missing answer or a status other than OK; otherwise the totals row is always
        // added last.
        if (xml == null || !value(xml, "status").equals("OK")) return route;
        String leg = value(xml, "leg");
        int from = 0, to;
        // Only the first leg is read. Each step runs from "<step>" to its "</step>", and `from =
        // to` resumes after it.
        while ((from = leg.indexOf("<step>", from)) != -1 && (to = leg.indexOf("</step>", from)) != -1) {
            String step = leg.substring(from, to);
            from = to;
            route.addElement(new String[]{value(step, "travel_mode"), value(value(step, "polyline"), "points"),
                coords(value(step, "start_location")), coords(value(step, "end_location")),
                value(value(step, "duration"), "text"), plainText(value(step, "html_instructions")), value(value(step, "distance"), "text")});
        }
        // The totals come from the text after the last "</step>", so values from a step are not
        // taken for the leg's; with no steps, max(0, -1) reads the whole leg.
        String totals = leg.substring(Math.max(0, leg.lastIndexOf("</step>")));
        route.addElement(new String[]{value(totals, "start_address"), value(totals, "end_address"),
            coords(value(totals, "start_location")), coords(value(totals, "end_location")),
            value(value(totals, "duration"), "text"), value(value(totals, "distance"), "text")});
        return route;
    }

    private static String coords(String location) {
        // Missing lat and lng give ",".
        return joinCoords(value(location, "lat"), value(location, "lng"));
    }

    // Google's escaped HTML instruction -> plain text
    private static String plainText(String html) {
        // The instructions arrive entity-escaped; decoding &lt; and &gt; first turns them into
        // real tags that the loop strips.
        html = WeatherForecast.replaceAll(WeatherForecast.replaceAll(html, "&lt;", "<"), "&gt;", ">");
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                inTag = true;
                // Each "<div" adds a space so that text in separate blocks does not run together.
                if (html.startsWith("<div", i)) text.append(' ');
            } else if (c == '>') inTag = false;
            else if (!inTag) text.append(c);
        }
        return unescape(text.toString());
    }

    // &quot; and &amp; decoded, trimmed
    static String unescape(String s) {
        // &quot; is decoded before &amp;, so "&amp;quot;" becomes "&quot;" and not a quote mark.
        return WeatherForecast.replaceAll(WeatherForecast.replaceAll(s, "&quot;", "\""), "&amp;", "&").trim();
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getStreet() {
        return street;
    }

    public static String getCity() {
        return city;
    }

    public static String getRegion() {
        return region;
    }

    public static String getCountry() {
        return country;
    }

    public static String getAltitude() {
        return altitude;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static boolean isEmpty(String s) {
        // The literal "null" also counts as empty.
        return s == null || s.trim().length() == 0 || s.equals("null");
    }

    public static String joinCoords(String lat, String lon) {
        // E.g. " 50.4 " and "30.5" -> "50.4,30.5".
        return lat.trim() + "," + lon.trim();
    }

    // %-encodes the UTF-8 bytes of s, keeping the unreserved characters
    public static String encodeQuery(String s) {
        StringBuffer out = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                // Letters, digits and - _ . ~ are kept; every other UTF-8 byte becomes %XX, e.g. a
                // space -> "%20", and a two-byte letter -> two escapes.
                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) != -1) out.append((char) b);
                else out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        } catch (IOException e) {
        }
        return out.toString();
    }

    // the whole answer as UTF-8 text (Downloader.load counts it in bytesReceived)
    private static String fetch(String url) throws IOException {
        return new String(Downloader.load(url), "UTF-8");
    }

    // the trimmed text between the first <tag> and its </tag>, "" when absent
    private static String value(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">"), end;
        // Matches only a bare "<tag>" without attributes, and the first pair wins, e.g.
        // value("<a><b>1</b></a>", "b") -> "1".
        if (start == -1 || (end = xml.indexOf("</" + tag + ">", start)) == -1) return "";
        // The + 2 skips the "<" and ">" around the tag name.
        return xml.substring(start + tag.length() + 2, end).trim();
    }

    static String attribute(String xml, String name) {
        // The leading space keeps "latitude" from matching inside a longer attribute name, and
        // only double-quoted values are read.
        int start = xml.indexOf(" " + name + "=\"");
        if (start == -1) return "";
        // Skips the space, the '=' and the opening quote after the name.
        start += name.length() + 3;
        return xml.substring(start, xml.indexOf('"', start));
    }
}
