// HTTP downloads (images, bytes) and the "Банкоматы" screen: PrivatBank ATMs near the located position.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * It listens to its own ATM list and, as a Runnable, opens the picked ATM on a separate thread.
 */
public final class Downloader implements CommandListener2, Runnable {
    private final ChoiceList parent;
    private ChoiceList list;
    private final Vector atms = new Vector(); // String[] {label, address, lat, lon}, nearest first

    Downloader(ChoiceList parent) {
        this.parent = parent;
    }

    // the whole body of a 200 answer, counted in Locator.bytesReceived
    static byte[] load(String url) throws IOException {
        // open runs before the try, so a failed open leaves nothing to close.
        HttpConnection c = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            c.setRequestMethod(HttpConnection.GET);
            // The User-Agent is the platform name plus a random number for each request.
            c.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/" + Math.abs(Locator.random.nextInt()));
            // Any status other than 200 becomes an IOException carrying the code and the URL.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            in = c.openInputStream();
            // getLength is negative when no length is sent; the loop then reads until end of
            // stream. Otherwise it stops at exactly len bytes and asks only for the bytes still
            // missing, e.g. len 1500 reads 1024 and then 476.
            int len = (int) c.getLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? len : 4096);
            byte[] buf = new byte[1024];
            int n;
            while ((len < 0 || out.size() < len)
                    && (n = in.read(buf, 0, len < 0 ? buf.length : Math.min(buf.length, len - out.size()))) > 0)
                out.write(buf, 0, n);
            // The counter grows only when the body was read without an exception.
            Locator.bytesReceived += out.size();
            return out.toByteArray();
        } finally {
            if (in != null) in.close();
            c.close();
        }
    }

    static Image loadImage(String url, boolean fitToScreen) {
        try {
            byte[] b = load(url);
            // A failed download or decode gives a 1x1 image instead of null.
            Image img = Image.createImage(b, 0, b.length);
            int w = main.instance.weatherForm.getWidth();
            // Scales to the weather form's width and keeps the aspect ratio, e.g. 200x100 at width
            // 240 -> 240x120. The height never drops below 1.
            if (fitToScreen && img.getWidth() != w) img = Geo.scale(img, w, Math.max(1, img.getHeight() * w / img.getWidth()));
            return img;
        } catch (Throwable t) {
            return Image.createImage(1, 1);
        }
    }

    void show() {
        main m = main.instance;
        try {
            // The query uses the city from the last reverse geocoding; an empty city goes out as
            // an empty parameter.
            String xml = new String(load("http://api.privatbank.ua/p24api/infrastructure?atm&address=&city="
                    + Locator.encodeQuery(Locator.getCity())), "UTF-8");
            // number() turns blank coordinates into 0, so without a position the distances are
            // measured from 0,0.
            GeoPoint here = new GeoPoint(number(Locator.latitude), number(Locator.longitude));
            Vector dist = new Vector();
            // Visits each "<device"; tag runs up to the first '>', so attributes come from the
            // opening tag only.
            for (int p = xml.indexOf("<device"); p != -1; p = xml.indexOf("<device", p + 1)) {
                String tag = xml.substring(p, xml.indexOf('>', p));
                try {
                    String lat = Locator.attribute(tag, "latitude"), lon = Locator.attribute(tag, "longitude");
                    // The distance is truncated to whole metres.
                    int d = (int) GeoPoint.distance(here, new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lon)));
                    String place = Locator.unescape(Locator.attribute(tag, "placeRu")), address = Locator.unescape(Locator.attribute(tag, "fullAddressRu"));
                    // Insertion sort: the index moves past entries no farther than d, so equal
                    // distances keep document order, e.g. dist [120, 300] with d 200 gives i = 1.
                    // dist and atms are inserted at the same index and stay parallel.
                    int i = 0;
                    while (i < dist.size() && ((Integer) dist.elementAt(i)).intValue() <= d) i++;
                    dist.insertElementAt(new Integer(d), i);
                    atms.insertElementAt(new String[]{(place.length() > 0 ? place : address) + ", " + d + " м", address, lat, lon}, i);
                } catch (Throwable t) {
                }
            }
            list = new ChoiceList("Банкоматы", 3, null, null);
            for (int i = 0; i < atms.size(); i++) list.append(((String[]) atms.elementAt(i))[0], null);
            // An empty result still shows one row; onCommand ignores it because its index is not
            // below atms.size().
            if (atms.size() == 0) list.append("Банкоматы не найдены", null);
            list.addCommand(m.backCommand);
            list.setListener(this);
            // The wait screen is hidden only when noAlert is off, both on success and on error.
            if (!m.noAlert) Navigator.hideWait();
            Navigator.showScreenWithSlide(list, Navigator.slideForward);
        } catch (Throwable e) {
            if (!m.noAlert) Navigator.hideWait();
            m.showError("atm: " + e);
        }
    }

    public void onCommand(Command2 c, MenuCanvas screen) {
        // OK runs run() on a new thread only for a real ATM row; the "not found" row does nothing.
        if (c == main.instance.backCommand) Navigator.showScreenWithSlide(parent, Navigator.slideBack);
        else if (c == ChoiceList.okCommand && list.getSelectedIndex() < atms.size()) new Thread(this).start();
    }

    // the picked ATM: its address and a map with its marker; Back returns to the list
    public void run() {
        main m = main.instance;
        // run reads the list selection as it is when the thread starts.
        String[] atm = (String[]) atms.elementAt(list.getSelectedIndex());
        // lastScreen points at the list, so the links screen can go back to it.
        m.lastScreen = list;
        if (!m.noAlert) Navigator.showWait();
        // showLinks gets the label, the address and a static map URL sized to the weather form,
        // with a red marker "A" at the ATM; "%7C" is the encoded '|' separator.
        m.showLinks(new String[]{atm[0], atm[1], "http://maps.google.com/maps/api/staticmap?maptype=roadmap&zoom=16&size="
                + m.weatherForm.getWidth() + "x" + m.weatherForm.getHeight()
                + "&markers=color:red%7Clabel:A%7C" + atm[2] + ',' + atm[3] + "&sensor=false"}, true);
        if (!m.noAlert) Navigator.hideWait();
    }

    private static double number(String s) {
        // Blank, null or "null" gives 0; any other text must parse, or NumberFormatException
        // reaches the catch in show.
        return Locator.isEmpty(s) ? 0 : Double.parseDouble(s.trim());
    }
}
