import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

// The rules under jobs 4-7: the informer parsed into slots, which slots are listed, the next stored slot, the city editor and search.
public class WeatherRulesTest extends Harness {
    static final String KHARKIV = "Харьков,Харьковская область";

    @Test
    public void informerParsesIntoSlotsThatListExpireAndStepForward() throws Exception {
        main m = ready();
        String list = WeatherForecast.readRecord("list");
        Calendar c = Calendar.getInstance();
        // Holds the current hour, day, month and year as strings, the form updateForecast and
        // updateWeather take; Calendar months are 0-based, hence the plus one. They are kept to
        // restore the shown weather at the end.
        String[] now = {"" + c.get(Calendar.HOUR_OF_DAY), "" + c.get(Calendar.DAY_OF_MONTH), "" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.YEAR)};
        List<String> slots = new ArrayList<>();
        try {
            WeatherForecast.updateForecast(KHARKIV, now[0], now[1], now[2], now[3]);
            for (int i = 0; i < 4; i++) {
                // Steps to the next hour of 3, 9, 15 or 21, the same walk WeatherStandIn.informer
                // makes, so slot i here is the informer's i-th forecast. At 14:40, for example,
                // the first slot is 15:00 today and the fourth is 09:00 tomorrow.
                do c.add(Calendar.HOUR_OF_DAY, 1); while (c.get(Calendar.HOUR_OF_DAY) % 6 != 3);
                int[] v = WeatherStandIn.slot(34300, c, WeatherStandIn.latitudeOf("Харьков"));
                slots.add(String.format("Харьков %02d:00 %02d.%02d.%d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)));
                // The record keeps the slot values in its own order, with wind max before min (10,
                // 9) and heat max before min (15, 14), followed by the Calendar weekday, where 1
                // is Sunday.
                int[] order = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 9, 11, 12, 13, 15, 14};
                StringBuilder values = new StringBuilder();
                for (int k : order) values.append(v[k]).append('\n');
                assertEquals(slots.get(i), values.append(c.get(Calendar.DAY_OF_WEEK)).toString(), WeatherForecast.readRecord(slots.get(i)));
            }
            // Both records dated 2000 are long past, and the assertion below requires
            // listValidRecords to delete them while listing.
            WeatherForecast.writeRecord("Харьков 03:00 01.01.2000", "0");
            WeatherForecast.writeRecord("Белая Церковь 03:00 01.01.2000", "0"); // a town with a space in its name
            List<String> listed = Arrays.asList(WeatherForecast.listValidRecords());
            assertFalse(WeatherForecast.recordExists("Харьков 03:00 01.01.2000") || WeatherForecast.recordExists("Белая Церковь 03:00 01.01.2000"));
            // Kharkiv is not yet in the "list" record, so its fresh slot is stored but not listed
            // until the city is added below.
            assertFalse(listed.contains(slots.get(0)));
            assertTrue(WeatherForecast.recordExists(slots.get(0)));

            // List entries end with a space and a newline, as in the one-city list of the editor
            // test.
            WeatherForecast.writeRecord("list", list + KHARKIV + " \n");
            assertTrue(Arrays.asList(WeatherForecast.listValidRecords()).containsAll(slots));
            // Splitting on space, colon and dot gives city, hour, minutes, day, month and year.
            // Asking one hour before the last slot, say 20 for a 21:00 slot, must land on that
            // slot; slot hours are 3, 9, 15 or 21, so the minus one never goes below 2.
            String[] last = slots.get(3).split("[ :.]");
            WeatherForecast.updateForecast(KHARKIV, "" + (Integer.parseInt(last[1]) - 1), last[3], last[4], last[5]);
            assertEquals(slots.get(3), WeatherForecast.cityName + " " + WeatherForecast.getCurrentTime());
        } finally {
            WeatherForecast.writeRecord("list", list);
            for (String slot : slots) WeatherForecast.deleteRecord(slot);
            WeatherForecast.deleteRecord("Белая Церковь 03:00 01.01.2000");
            // Puts the last viewed city back on screen at the saved time.
            m.updateWeather(WeatherForecast.readRecord("last"), now[0], now[1], now[2], now[3]);
        }
    }

    @Test
    public void animationKeepsItsPaceMovesCloudsInEvenWindAndLivesThroughRainWithoutDrops() throws Exception {
        main m = ready();
        Calendar c = Calendar.getInstance();
        String[] now = {"" + c.get(Calendar.HOUR_OF_DAY), "" + c.get(Calendar.DAY_OF_MONTH), "" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.YEAR)};
        // A year ahead, so listing never expires the hand-written slot; 15:00 is one of the slot
        // hours.
        c.add(Calendar.YEAR, 1);
        String slot = String.format("Кременчуг 15:00 %02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
        // cloudy, precipitation 9 ("нет данных") with rpower 1, wind 3..3 m/s from the north-east
        WeatherForecast.writeRecord(slot, "2\n2\n9\n1\n0\n750\n748\n5\n3\n3\n3\n2\n80\n70\n2\n4\n3");
        try {
            String[] p = slot.split("[ :.]");
            m.updateWeather("Кременчуг,Полтавская область", p[1], p[3], p[4], p[5]);
            assertEquals(slot, WeatherJobsTest.shown());
            WeatherAnimation a = m.weatherAnimation;
            // A snapshot of the cloud positions, compared after about 2.5 seconds of animation.
            int[] clouds = ((int[]) get(a, "cloudX")).clone();
            int fps = 0;
            String clock = "";
            // Runs 25 rounds of 100 ms. The highest frame rate seen must be from 1 to 30, and the
            // title read at round 14 must differ from the one read after the loop, about a second
            // later.
            for (int i = 0; i < 25; i++, Thread.sleep(100)) {
                fps = Math.max(fps, (Integer) get(a, "framesPerSecond"));
                if (i == 14) clock = m.weatherForm.getTitle();
            }
            assertTrue("frames a second: " + fps, fps > 0 && fps <= 30);
            assertFalse(Arrays.equals(clouds, (int[]) get(a, "cloudX")));
            assertNotEquals("the clock in the title goes on", clock, m.weatherForm.getTitle());
        } finally {
            WeatherForecast.deleteRecord(slot);
            m.updateWeather(WeatherForecast.readRecord("last"), now[0], now[1], now[2], now[3]);
            Navigator.showScreen(m.weatherForm);
        }
    }

    @Test
    public void cityEditorKeepsOneCityAndSearchMatchesOnlyPrefixes() throws Exception {
        main m = ready();
        String list = WeatherForecast.readRecord("list"), city = WeatherForecast.readRecord("last");
        try {
            // A list holding only the current city, so deleting must be refused with a dialog and
            // must leave the record unchanged.
            WeatherForecast.writeRecord("list", city + " \n");
            press(m.weatherForm, "Города");
            screen("Редактор");
            press(m.listChoice, "Удалить");
            dialog("Список не может быть пустым");
            assertEquals(city + " \n", WeatherForecast.readRecord("list"));
            press(m.listChoice, "Добавить");
            screen("Найти");
            // The lower-case query "киров" must match both city names that start with it, whatever
            // the case, while "иров", which occurs only inside them, must match none. Results are
            // sorted first because their order is not checked.
            for (String query : new String[]{"киров", "иров"}) {
                m.cityField.setValue(query);
                press(m.findScreen, "Поиск");
                WeatherJobsTest.idle();
                assertEquals("Результаты поиска", titleOf(current()));
                String[] found = items(m.searchResults);
                Arrays.sort(found);
                assertArrayEquals(query, query.equals("иров") ? new String[0] : new String[]{"Киров,Кировская область", "Кировоград,Кировоградская область"}, found);
            }
        } finally {
            WeatherForecast.writeRecord("list", list);
            Navigator.showScreen(m.weatherForm);
        }
    }
}
