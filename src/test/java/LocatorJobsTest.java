/*
 * Drives the shared MIDlet through the cell-id locator features by changing the cell system
 * properties and pressing commands, then checks the screens, records and images that result.
 * cell() moves the phone mid-run, so each test that moves it restores cell 15021, the cell Harness
 * starts with, in a finally block, and later tests keep seeing Кременчуг. The route and ATM jobs
 * open their screens through WebJobsTest helpers and leave with WebJobsTest.back. set() writes
 * private int fields to place cursors without key presses.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

// Jobs 8, 9, 16, 17 of the cell-id locator: "Где я?", "Локатор", routes, ATMs.
public class LocatorJobsTest extends Harness {
    /**
     * The search-result label for the start city, which is also the forecast's cityQuery while the
     * phone is in cell 15021.
     */
    static final String KREMENCHUG = "Кременчуг,Полтавская область";

    /** Puts the phone into a cell (cell id, LAC, MNC; MCC 255). */
    static void cell(String cid, String lac, String mnc) {
        // Only cell id, LAC and network id change; the country code stays 255 as Harness set it.
        System.setProperty("com.nokia.mid.cellid", cid);
        System.setProperty("com.nokia.mid.lac", lac);
        System.setProperty("com.nokia.mid.networkid", mnc);
    }

    @Test
    public void job08_whereAmIShowsThePlaceItsMapAndItsCity() throws Exception {
        main m = ready();
        cell("15022", "4011", "1");
        // With these two properties set, the location screen is expected to report 4321 steps for
        // today.
        System.setProperty("microedition.sensor.version", "1.0"); // the pedometer stand-in (stubs/device), as STEPS=4321 in stubs/run.sh
        System.setProperty("standin.steps", "4321");
        try {
            press(m.weatherForm, "Где я?");
            screen("Местоположение");
            String text = text(m.geoForm);
            // Each fragment must appear in the form text; the street line stops before the house
            // number and only the ending " м" is fixed for the line before the steps, since those
            // parts vary.
            for (String line : new String[]{"Код страны: 255 \nКод сети: 1 \nКод соты: 15022 \nКод БС: 4011 \n", "Платформа: MicroEmulator",
                    "Улица: проспект Свободы, ", "Город: Кременчуг \nОбласть: Полтавская область \nСтрана: Украина \nДолгота: 33.4237 \nШирота: 49.0761 \n",
                    " м \nСегодня пеших шагов: 4321 \n"})
                assertTrue(text, text.contains(line));
            // The altitude has one decimal and any whole part.
            assertTrue(text, text.matches("(?s).*Высота над у\\.м\\.: \\d+\\.\\d м .*"));
            press(m.geoForm, "Карта");
            List<Image> map = new ArrayList<>();
            WebJobsTest.images(m.geoForm, m, 1, map);
            // The map image must be exactly the size of the weather screen.
            assertArrayEquals(new int[]{m.weatherForm.getWidth(), m.weatherForm.getHeight()}, new int[]{map.get(0).getWidth(), map.get(0).getHeight()});
            press(m.geoForm, "Текущий");
            screen("Результаты поиска");
            // "Текущий" on this form searches for the located city and finds Кременчуг as the only
            // result.
            assertArrayEquals(new String[]{KREMENCHUG}, items(m.searchResults));
            press(m.searchResults, "Назад");
            press(m.geoForm, "Назад");
            press(m.weatherForm, "Города");
            screen("Редактор");
            press(m.listChoice, "Добавить");
            screen("Найти");
            // The field is emptied so the wait below sees the located name arrive rather than
            // earlier text.
            m.cityField.setValue("");
            press(m.findScreen, "Текущий");
            waitFor("the located city", () -> m.cityField.getValue().equals("Кременчуг"));
            press(m.findScreen, "Назад");
            press(m.listChoice, "Назад");
        } finally {
            // Restores the start cell and removes the sensor version property so later tests are
            // unaffected.
            cell("15021", "4011", "1");
            System.clearProperty("microedition.sensor.version");
        }
    }

    @Test
    public void job09_locatorSwitchesTheForecastToTheCityMovedTo() throws Exception {
        main m = ready();
        // The city list record is saved here and written back in finally, since a locator switch
        // adds the new city to it.
        String list = WeatherForecast.readRecord("list");
        try {
            press(m.weatherForm, "Локатор: выкл");
            // The "lbs" record holds the on state, and the command label flips with it.
            waitFor("locator on", () -> WeatherForecast.recordExists("lbs") && m.locatorCommand.getLabel().equals("Локатор: вкл"));
            cell("30101", "1101", "6");
            // Runs the timer task directly instead of waiting ten minutes; the assertions read
            // cityQuery right after, so the switch must happen within run().
            new TenMinuteTask().run();
            assertEquals(WeatherJobsTest.KIEV, WeatherForecast.cityQuery);
            assertTrue(WeatherForecast.readRecord("list").contains(WeatherJobsTest.KIEV));
            assertTrue("the first switch shows a stored slot", WeatherForecast.recordExists(WeatherJobsTest.shown()));
            cell("15021", "4011", "1");
            new TenMinuteTask().run();
            assertEquals(KREMENCHUG, WeatherForecast.cityQuery);
            press(m.weatherForm, "Локатор: вкл");
            waitFor("locator off", () -> !WeatherForecast.recordExists("lbs") && m.locatorCommand.getLabel().equals("Локатор: выкл"));
            // With the locator off, a tick in a new cell must leave the forecast on Кременчуг.
            cell("22811", "3301", "3");
            new TenMinuteTask().run();
            assertEquals(KREMENCHUG, WeatherForecast.cityQuery);
        } finally {
            cell("15021", "4011", "1");
            WeatherForecast.writeRecord("list", list);
        }
    }

    @Test
    public void job16_routeFromHereWithStepsAndMap() throws Exception {
        main m = WebJobsTest.more("Маршруты");
        screen("Маршрут");
        // The start field is filled from the current cell's address; its house number varies, so
        // only the prefix is fixed.
        assertTrue(m.routeFrom.getValue(), m.routeFrom.getValue().startsWith("Украина,Полтавская область,Кременчуг,улица Ленина, "));
        m.routeTo.setValue("Полтава,улица Гоголя,2");
        FormScreen input = m.routeForm;
        press(input, "Проложить");
        // Building a route replaces routeForm with a new FormScreen, so the wait compares against
        // the old reference kept in input.
        waitFor("the route", () -> current() == m.routeForm && m.routeForm != input);
        String[] end = (String[]) m.routeSteps.lastElement();
        // The last element of routeSteps is the summary, so the step count is one less than the
        // size.
        int steps = m.routeSteps.size() - 1;
        assertTrue(end[0], end[0].matches("улица Ленина, \\d+, Кременчуг, Полтавская область, Украина"));
        assertEquals("улица Гоголя, 2, Полтава, Полтавская область, Украина", end[1]);
        // The summary text: start and end address each with its coordinates, then time, distance
        // and step count.
        assertTrue(text(m.routeForm).startsWith(end[0] + " (" + end[2] + ") \n" + end[1] + " (" + end[3] + ") \nВремя: " + end[4]
                + " \nРасстояние: " + end[5] + " \nШагов: " + steps + " \n"));
        set(m.stepChoice, "selectedIndex", 1);
        press(m.routeForm, "Подробно");
        waitFor("the step", () -> m.stepForm != null && current() == m.stepForm);
        String[] step = (String[]) m.routeSteps.elementAt(1);
        assertEquals("Шаг: 2 \n" + step[4] + "/" + step[6] + " \n" + step[5] + " \n\n", text(m.stepForm));
        press(m.stepForm, "Назад");
        press(m.routeForm, "Карта");
        List<Image> map = new ArrayList<>();
        WebJobsTest.images(m.routeForm, m, 1, map);
        assertEquals(m.weatherForm.getWidth(), map.get(0).getWidth());
        WebJobsTest.back(m, m.routeForm);
    }

    @Test
    public void job17_atmsNearByNearestFirstThenAddressAndMap() throws Exception {
        main m = WebJobsTest.more("Банкоматы");
        ChoiceList atms = (ChoiceList) screen("Банкоматы");
        String[] found = items(atms);
        assertTrue(found.length >= 5);
        for (int i = 0, last = 0; i < found.length; i++) {
            // Takes the trailing metres from an item ending ", N м"; for ", 350 м" d is 350, and
            // the list must run nearest first with every distance under 3000 m.
            int d = Integer.parseInt(found[i].replaceAll(".*, (\\d+) м$", "$1"));
            assertTrue(found[i], d >= last && d < 3000);
            last = d;
        }
        set(atms, "focusIndex", 1);
        // The ATM list handles OK through its own listener, read from the private field, rather
        // than through main.onCommand.
        CommandListener2 atm = (CommandListener2) get(atms, "listener");
        atm.onCommand(ChoiceList.okCommand, atms);
        List<Image> map = new ArrayList<>();
        String text = WebJobsTest.images(atms, m, 1, map);
        // The detail text is the chosen list item, then an address line that starts with country,
        // region and city and ends in a house number.
        assertTrue(text, text.matches(java.util.regex.Pattern.quote(found[1]) + "\nУкраина,Полтавская область,город Кременчуг,[^\n]+,\\d+\n"));
        atm.onCommand(m.backCommand, atms);
        WebJobsTest.back(m, m.menuChoice);
    }

    static void set(Object o, String field, int v) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(o, v);
    }
}
