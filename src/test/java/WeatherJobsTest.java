import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Jobs 1-7 of the weather core, run in order on one MIDlet: first start, search, alternative input, browsing, refresh, forecasts, cities.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeatherJobsTest extends Harness {
    static final String KREMENCHUG = "Кременчуг,Полтавская область", POLTAVA = "Полтава,Полтавская область";

    @Test
    public void job01_firstStartShowsHelpAndNoticeThenFind() throws Exception {
        main m = app();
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
        m.cityField.setValue("КРЕМЕН");
        press(m.findScreen, "Поиск");
        screen("Результаты поиска");
        assertArrayEquals(new String[]{KREMENCHUG}, items(m.searchResults));
        pick(m.searchResults, KREMENCHUG);
        waitFor("the forecast", () -> current() == m.weatherForm && m.weatherData != null);
        assertEquals("Кременчуг", WeatherForecast.cityName);
        assertEquals(KREMENCHUG + " \n", WeatherForecast.readRecord("list"));
        assertEquals(KREMENCHUG, WeatherForecast.readRecord("last"));
        assertEquals(4, WeatherForecast.listValidRecords().length);
        assertTrue(WeatherForecast.recordExists("Кременчуг " + WeatherForecast.getCurrentTime()));
    }

    @Test
    public void job03_alternativeInputBuildsTheNameInTheTitle() throws Exception {
        main m = app();
        m.onCommand(m.cmdAdd, m.findScreen);
        waitFor("letters", () -> m.queryList != null && current() == m.queryList);
        for (String letter : new String[]{"П", "О", "Л", "Ы"}) {
            int before = m.queryList.getTitle().length();
            pick(m.queryList, letter);
            waitFor("letter " + letter, () -> m.queryList.getTitle().length() > before);
        }
        assertEquals("Полы", m.queryList.getTitle());
        press(m.queryList, "<C");
        waitFor("title Пол", () -> "Пол".equals(m.queryList.getTitle()));
        press(m.queryList, "Поиск");
        screen("Результаты поиска");
        assertArrayEquals(new String[]{POLTAVA}, items(m.searchResults));
        press(m.queryList, "Очистить");
        waitFor("an empty title", () -> "".equals(m.queryList.getTitle()));
    }
}
