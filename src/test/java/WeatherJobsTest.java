/*
 * Runs the weather core's jobs in name order on one MIDlet, each test starting from the state the
 * previous one left. The first three use app(), later ones ready(). Tests drive screens through
 * press, pick and the form fields, then check both the screen shown and the record store: "list",
 * "last" and one record per city and time slot. shown gives the displayed slot as a record name.
 * idle waits until no ActionRunner or ForecastReloadThread thread is alive, so assertions see
 * finished work. select moves a list cursor through the private focusIndex.
 */
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Jobs 1-7 of the weather core, run in order on one MIDlet: first start, search, alternative input, browsing, refresh, forecasts, cities;
// then job 25, the start-up thread and the timers.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherJobsTest extends Harness {
    /**
     * City entries in "name,region" form, as search results list them and the "list" record stores
     * them.
     */
    static final String KREMENCHUG = "Кременчуг,Полтавская область", POLTAVA = "Полтава,Полтавская область", KIEV = "Киев,город Киев";

    @Test
    public void job01_firstStartShowsHelpAndNoticeThenFind() throws Exception {
        main m = app();
        // On a first start the data-collection notice comes before the help screen.
        assertTrue(dialog("сбор данных").startsWith("\nВедеться автоматический сбор данных"));
        waitFor("help", () -> m.helpForm != null);
        press(m.helpForm, "Принять");
        screen("Найти");
        assertTrue(text(m.findScreen).indexOf("Введите название города") >= 0);
    }

    @Test
    public void job02_findCityFetchesShowsAndSavesIt() throws Exception {
        main m = app();
        m.cityField.setValue(" ");
        press(m.findScreen, "Поиск");
        dialog("Введите название города");
        // The first alert is kept so the wait below sees a second, separate alert for the empty
        // field.
        Object first = current();
        m.cityField.setValue("");
        press(m.findScreen, "Поиск");
        waitFor("a second alert", () -> current() != first);
        dialog("Введите название города");
        // An unknown name gives an empty results screen, not an alert.
        m.cityField.setValue("Zzz");
        press(m.findScreen, "Поиск");
        screen("Результаты поиска");
        assertEquals(0, items(m.searchResults).length);
        press(m.searchResults, "Назад");
        assertSame("Back after an alert lands on the form", m.findScreen, current());
        m.cityField.setValue("");
        press(m.findScreen, "Поиск");
        dialog("Введите название города");
        // Fire on the field opens a TextFieldEditor; its Ok command writes the text back to the
        // field.
        m.cityField.handleKey(Navigator.keyFire);
        TextFieldEditor editor = (TextFieldEditor) current();
        editor.setString("КРЕМЕН");
        editor.commandAction((Command) get(editor, "okCommand"), editor);
        assertSame("the field editor's Ok after an alert returns to the form", m.findScreen, current());
        assertEquals("КРЕМЕН", m.cityField.getValue());
        press(m.findScreen, "Поиск");
        screen("Результаты поиска");
        assertArrayEquals(new String[]{KREMENCHUG}, items(m.searchResults));
        pick(m.searchResults, KREMENCHUG);
        waitFor("the forecast", () -> current() == m.weatherForm && m.weatherAnimation != null);
        assertEquals("Кременчуг", WeatherForecast.cityName);
        // Each city in "list" is followed by " \n"; "last" holds the city just chosen.
        assertEquals(KREMENCHUG + " \n", WeatherForecast.readRecord("list"));
        assertEquals(KREMENCHUG, WeatherForecast.readRecord("last"));
        // One city's download leaves four valid slot records.
        assertEquals(4, WeatherForecast.listValidRecords().length);
        assertTrue(WeatherForecast.recordExists("Кременчуг " + WeatherForecast.getCurrentTime()));
        // Browsing must start from the slot on screen, so the left and right keys step from there.
        assertEquals("browsing starts at the shown slot", "Кременчуг " + WeatherForecast.getCurrentTime(), m.entries[m.currentIndex]);
    }

    @Test
    public void job03_alternativeInputBuildsTheNameInTheTitle() throws Exception {
        main m = app();
        m.onCommand(m.cmdAltInput, m.findScreen);
        waitFor("letters", () -> m.queryList != null && current() == m.queryList);
        for (String letter : new String[]{"П", "О", "Л", "Ы"}) {
            // Each picked letter lengthens the title by one, so the wait ends once the pick has
            // been applied.
            int before = m.queryList.getTitle().length();
            pick(m.queryList, letter);
            waitFor("letter " + letter, () -> m.queryList.getTitle().length() > before);
        }
        assertEquals("Полы", m.queryList.getTitle());
        // "<C" removes the last letter, and the search then uses the shortened title.
        press(m.queryList, "<C");
        waitFor("title Пол", () -> "Пол".equals(m.queryList.getTitle()));
        press(m.queryList, "Поиск");
        screen("Результаты поиска");
        assertArrayEquals(new String[]{POLTAVA}, items(m.searchResults));
        press(m.queryList, "Очистить");
        waitFor("an empty title", () -> "".equals(m.queryList.getTitle()));
    }

    static String shown() {
        return WeatherForecast.cityName + " " + WeatherForecast.getCurrentTime();
    }

    /** Waits until the commands' threads (ActionRunner, and the ForecastReloadThread it may start) have finished. */
    static void idle() throws Exception {
        waitFor("the command to finish", () -> {
            // The array has 99 spare places so threads started between the count and the
            // enumeration still fit; enumerate returns how many places it filled.
            Thread[] all = new Thread[Thread.activeCount() + 99];
            return Arrays.stream(all, 0, Thread.enumerate(all)).noneMatch(t -> t instanceof ActionRunner || t instanceof ForecastReloadThread);
        });
    }

    /** Moves the list's cursor to the item without pressing OK. */
    static void select(ChoiceList l, String item) throws Exception {
        Field f = ChoiceList.class.getDeclaredField("focusIndex");
        f.setAccessible(true);
        // An item not in the list gives index -1.
        f.setInt(l, Arrays.asList(items(l)).indexOf(item));
    }

    @Test
    public void job04_leftAndRightStepThroughTheStoredSlots() throws Exception {
        main m = ready();
        int n = m.entries.length;
        assertEquals(4, n);
        String[] keys = {"Право", "Право2", "Право", "Право2", "Право", "Лево", "Лево2"};
        for (int k = 0, i = m.currentIndex; k < keys.length; k++) {
            // Both "Право" keys step right and both "Лево" keys step left, wrapping around. Worked
            // with n = 4: from i = 3, right gives (3+1)%4 = 0; from 0, left adds n-1 and gives 3.
            i = (i + (keys[k].startsWith("Право") ? 1 : n - 1)) % n;
            press(m.weatherForm, keys[k]);
            idle();
            // The message names the key, and the expected slot is compared with the one now shown.
            assertEquals(keys[k], m.entries[i], shown());
        }
    }

    @Test
    public void job05_refreshReloadsEverySavedCityAndFireTheCurrentOne() throws Exception {
        main m = ready();
        // Two cities and no slots, so refresh must fetch everything.
        WeatherForecast.writeRecord("list", KREMENCHUG + " \n" + KIEV + " \n");
        for (String slot : WeatherForecast.listValidRecords()) WeatherForecast.deleteRecord(slot);
        press(m.weatherForm, "Обновить");
        idle();
        // Four slots per city times two cities.
        assertEquals(8, WeatherForecast.listValidRecords().length);
        assertEquals(8, m.entries.length);
        assertEquals("Кременчуг", WeatherForecast.cityName);
        // Only the shown city's slots are deleted; cmdRefresh2 must reload that city and restore
        // the count of 8.
        for (String slot : m.entries) if (slot.startsWith("Кременчуг ")) WeatherForecast.deleteRecord(slot);
        m.onCommand(m.cmdRefresh2, m.weatherForm);
        idle();
        assertEquals(8, WeatherForecast.listValidRecords().length);
        assertTrue(WeatherForecast.recordExists(shown()));
    }

    @Test
    public void job06_forecastListPicksDeletesAndGoesBack() throws Exception {
        main m = ready();
        press(m.weatherForm, "Прогнозы");
        idle();
        assertEquals("Прогноз", titleOf(current()));
        String[] slots = items(m.forecastList), stored = WeatherForecast.listValidRecords();
        // Both arrays are sorted because the list order and the store order may differ.
        Arrays.sort(slots);
        Arrays.sort(stored);
        assertArrayEquals(stored, slots);
        pick(m.forecastList, slots[7]);
        idle();
        // Picking an entry shows that slot on the weather screen.
        assertTrue(current() == m.weatherForm && slots[7].equals(shown()));
        press(m.weatherForm, "Прогнозы");
        idle();
        select(m.forecastList, slots[0]);
        press(m.forecastList, "Удалить");
        idle();
        assertEquals(7, items(m.forecastList).length);
        assertFalse(Arrays.asList(items(m.forecastList)).contains(slots[0]) || WeatherForecast.recordExists(slots[0]));
        press(m.forecastList, "Удалить все");
        idle();
        assertEquals(0, items(m.forecastList).length);
        assertEquals(0, WeatherForecast.listValidRecords().length);
        press(m.forecastList, "Назад");
        // Back leaves the forecast list and drops it.
        assertTrue(current() == m.weatherForm && m.forecastList == null);
        press(m.weatherForm, "Право");
        // With every slot deleted, stepping right only reports that the data has not loaded.
        assertEquals("Данные еще не загрузились", dialog("Данные еще не загрузились"));
    }

    @Test
    public void job07_citiesPickAddWithinTheLimitAndRemove() throws Exception {
        main m = ready();
        press(m.weatherForm, "Города");
        idle();
        assertArrayEquals(new String[]{KREMENCHUG, KIEV}, items(m.listChoice));
        int d = m.listChoice.getWidth() / 10; // a touch, then a drag too short for a swipe: the cursor stays
        m.listChoice.pointerPressed(d / 4, d / 4);
        m.listChoice.pointerDragged(d / 4, d / 4 + d - 2);
        // The cursor is still on the first city.
        assertEquals(0, m.listChoice.getSelectedIndex());
        pick(m.listChoice, KIEV);
        idle();
        assertTrue(current() == m.weatherForm && "Киев".equals(WeatherForecast.cityName));
        press(m.weatherForm, "Города");
        screen("Редактор");
        press(m.listChoice, "Добавить");
        screen("Найти");
        m.cityField.setValue("Полт");
        press(m.findScreen, "Поиск");
        screen("Результаты поиска");
        pick(m.searchResults, POLTAVA);
        idle();
        assertTrue(current() == m.weatherForm && "Полтава".equals(WeatherForecast.cityName));
        String time = WeatherForecast.getCurrentTime(), poltava = WeatherForecast.readRecord("Полтава " + time);
        // A slot record holds 17 lines.
        assertEquals(17, WeatherForecast.splitString(poltava, "\n").length);
        // Poltava's record differs from Kiev's for the same time, so each city was fetched on its
        // own.
        assertNotEquals(WeatherForecast.readRecord("Киев " + time), poltava);
        press(m.weatherForm, "Города");
        idle();
        assertArrayEquals(new String[]{KREMENCHUG, KIEV, POLTAVA}, items(m.listChoice));
        press(m.listChoice, "Добавить");
        // With three cities listed, adding is refused with a limit dialog.
        dialog("Ограничение в 3 города");
        select(m.listChoice, KIEV);
        press(m.listChoice, "Удалить");
        idle();
        assertArrayEquals(new String[]{KREMENCHUG, POLTAVA}, items(m.listChoice));
        assertEquals(KREMENCHUG + " \n" + POLTAVA + " \n", WeatherForecast.readRecord("list"));
        // "last" keeps Poltava because that city is still the one shown.
        assertEquals(POLTAVA, WeatherForecast.readRecord("last"));
        press(m.listChoice, "Назад");
        assertSame(m.weatherForm, current());
    }

    @Test
    public void job25_startUpThreadChecksTheVersionAndLoadsShortikiTimersRefresh() throws Exception {
        main m = ready();
        // firstRun is kept so finally can restore it after the run is forced down the
        // not-first-start path.
        boolean firstRun = m.firstRun;
        // The version read as the latest one; the dialog below compares it with 1.0.
        System.setProperty("standin.version", "1.3");
        m.firstRun = false;
        m.autoCheckUpdates = m.showShortiki = true;
        m.shortiki = null;
        try {
            // run() is called directly, so all its work happens on the test thread before the
            // assertions.
            new UpdateCheckThread(m).run();
        } finally {
            m.firstRun = firstRun;
            m.autoCheckUpdates = m.showShortiki = false;
            System.clearProperty("standin.version");
        }
        assertEquals("Ваша версия: 1.0\nПоследняя версия: 1.3", dialog("Последняя версия"));
        // shortiki was cleared and showShortiki set, so the run must load the list again: ten
        // entries.
        assertEquals(10, m.shortiki.size());
        Navigator.showScreen(m.weatherForm);

        for (String slot : WeatherForecast.listValidRecords()) WeatherForecast.deleteRecord(slot);
        // The hourly task refetches the deleted slots, restoring the same count of 8.
        new HourlyTask().run();
        idle();
        assertEquals(8, WeatherForecast.listValidRecords().length);

        m.refreshCurrent();
        String now = shown(), other = Arrays.stream(m.entries).filter(s -> s.startsWith(WeatherForecast.cityName + " ") && !s.equals(now)).findFirst().get();
        // The name is split at spaces, colons and dots; the third piece is not passed on.
        String[] p = other.split("[ :.]");
        m.updateWeather(p[0], p[1], p[3], p[4], p[5]);
        HalfMinuteTask half = new HalfMinuteTask();
        // Within the same hour, the half-minute task keeps the slot set by updateWeather.
        half.run();
        assertEquals(other, shown());
        Field hour = HalfMinuteTask.class.getDeclaredField("hour");
        hour.setAccessible(true);
        // Advancing the stored hour by one, wrapping 23 to 0, makes the next run switch back to
        // the current slot.
        hour.setInt(half, (hour.getInt(half) + 1) % 24);
        half.run();
        assertEquals(now, shown());

        // The full "name,region" string is passed as the city.
        m.updateWeather(POLTAVA, p[1], p[3], p[4], p[5]);
        new TenMinuteTask().run();
        assertEquals("Полтава", WeatherForecast.cityName);
        // With the locator off the ten-minute task keeps Poltava; with it on, the shown city
        // becomes Kremenchug.
        m.locatorEnabled = true;
        try {
            new TenMinuteTask().run();
        } finally {
            m.locatorEnabled = false;
        }
        assertEquals("Кременчуг", WeatherForecast.cityName);
    }
}
