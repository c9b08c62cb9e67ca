// ForecastReloadThread: reloads the forecast of every city of the "list" record, then shows the current city again.
import java.util.Calendar;

/**
 * The clock comes from midlet.calendar, not from a fresh Calendar.
 */
public final class ForecastReloadThread extends Thread {
    private final main midlet;

    public ForecastReloadThread(main midlet) {
        this.midlet = midlet;
    }

    public void run() {
        try {
            Calendar c = midlet.calendar;
            // The same hour, day, month and year strings go to every city, so all reloads use one
            // moment. The month is made 1-based by adding 1 to Calendar's 0-based value.
            String hour = c.get(Calendar.HOUR_OF_DAY) + "", day = c.get(Calendar.DAY_OF_MONTH) + "";
            String month = (c.get(Calendar.MONTH) + 1) + "", year = c.get(Calendar.YEAR) + "";
            // The trailing comma makes "Lviv" match the list entry "Lviv,Oblast" but not
            // "Lvivka,Oblast".
            String shown = WeatherForecast.cityName + ",";
            String current = WeatherForecast.cityQuery;
            // Entries are split on spaces and newlines, and blank pieces are skipped below.
            String[] cities = WeatherForecast.splitString(WeatherForecast.readRecord("list"), " \n");
            for (int i = 0; i < cities.length; i++) {
                String city = cities[i].trim();
                if (city.length() == 0) continue;
                // The last matching entry becomes the city to show; if none matches, the current
                // query is kept.
                if ((city + ",").startsWith(shown)) current = city;
                WeatherForecast.updateForecast(city, hour, day, month, year);
            }
            midlet.updateWeather(current, hour, day, month, year);
            // entries is refreshed only after every record has been written. Any exception stops
            // the remaining cities and shows "upd: ...".
            midlet.entries = WeatherForecast.listValidRecords();
        } catch (Throwable e) {
            midlet.showError("upd: " + e.toString());
        }
    }
}
