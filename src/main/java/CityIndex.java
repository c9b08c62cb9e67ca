// CityIndex: the bundled city index /res/cities.txt ("Город,Область<TAB>gismeteo informer id" a line).
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class CityIndex {
    public static CityIndex index;
    public Hashtable entries = new Hashtable();

    public CityIndex() {
        index = this;
    }

    // fills entries with the whole index: the callers filter by prefix or look a key up themselves
    public void load(String query) {
        entries.clear();
        try {
            InputStream in = getClass().getResourceAsStream("/res/cities.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            String[] lines = WeatherForecast.splitString(new String(out.toByteArray(), "UTF-8"), "\n");
            for (int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                if (tab > 0) entries.put(lines[i].substring(0, tab), lines[i].substring(tab + 1).trim());
            }
        } catch (Throwable e) {
            main.instance.showError("cities: " + e.toString());
        }
    }

    public void clear() {
        entries.clear();
    }
}
