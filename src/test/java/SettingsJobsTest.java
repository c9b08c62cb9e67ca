import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Jobs 21-24 and 27: settings, explorer, theme editor, looks, help with the "*" wipe, exit. Last in AllTests: "*" wipes every record and "Выход" ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest extends Harness {
    /**
     * The explorer lists this directory as "c/skltest/", which is the path open() walks to below.
     */
    static final File DIR = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/skltest");

    /** Opens "Настройки", checks box n for each +n and clears it for each -n (1-based), presses Back; waits for the redrawn forecast. */
    static main settings(int... boxes) throws Exception {
        main m = ready();
        press(m.weatherForm, "Настройки");
        waitFor("the settings form", () -> current() == m.settingsForm && m.settingsForm != null);
        // +n checks box n and -n clears it, 1-based: settings(8, -1) sets index 7 and clears index
        // 0, which is what a21 reads back from the record.
        for (int b : boxes) m.settingsList.setChecked(Math.abs(b) - 1, b > 0);
        // The old animation is remembered so the wait below needs a new one, not the forecast
        // shown before the settings opened.
        Object before = m.weatherAnimation;
        press(m.settingsForm, "Назад");
        waitFor("the redrawn forecast", () -> current() == m.weatherForm && m.weatherAnimation != null && m.weatherAnimation != before);
        return m;
    }

    /** A command of a screen whose listener is not main, as the soft keys would choose it. */
    static void fire(MenuCanvas s, String label) throws Exception {
        ((CommandListener2) get(s, "listener")).onCommand(command(s, label), s);
    }

    /** Moves the explorer's cursor to the entry and presses Fire, as the keys would (the emulator draws the tree between keys). */
    static void open(FileBrowser b, String path) throws Exception {
        // At most 50 steps down; if the entry is never reached, the assert fails instead of the
        // loop running on.
        for (int i = 0; i < 50 && !path.equals(b.getCurrentPath()); i++) key(b, Navigator.keyDown);
        assertEquals(path, b.getCurrentPath());
        key(b, Navigator.keyFire);
    }

    static void key(MenuCanvas s, int key) {
        // The repaint is forced after each key so the next key acts on the redrawn tree.
        s.keyPressed(key);
        s.serviceRepaints();
    }

    static boolean[] stored() throws Exception {
        // With false, opening fails if no "Stngs" store exists, so this also checks that the
        // settings were saved.
        RecordStore rs = RecordStore.openRecordStore("Stngs", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Record 1 is an int count followed by that many booleans, one per box in list order.
        boolean[] b = new boolean[in.readInt()];
        for (int i = 0; i < b.length; i++) b[i] = in.readBoolean();
        return b;
    }

    @Test
    public void a21_settingsFormSavesAppliesChecksVersionUpdatesAndPicksTheVoiceFile() throws Exception {
        main m = settings(8, -1);
        assertTrue(m.showShortiki);
        boolean[] saved = stored();
        // Indexes are 0-based here: saved[7] is box 8.
        assertTrue(saved[7] && !saved[0]);
        assertArrayEquals(m.settingsList.getChecked(), saved);
        press(m.weatherForm, "Настройки");
        waitFor("the settings form", () -> current() == m.settingsForm);
        assertEquals("Skl-Weather 1.0", m.settingsForm.getTitle());
        // The version check reports this property as the latest version; it is cleared after the
        // dialog so later checks see none.
        System.setProperty("standin.version", "2.5");
        press(m.settingsForm, "Проверить");
        assertTrue(dialog("Последняя версия").endsWith("Ваша версия: 1.0\nПоследняя версия: 2.5"));
        System.clearProperty("standin.version");
        Vector<String> said = new Vector<>();
        // "Обновить" ends in a platform request for the JAD, which MicroEmulator reports as a
        // message; the listener collects the text.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> said.add(text));
        press(m.settingsForm, "Обновить");
        waitFor("the platform request", () -> said.toString().contains("http://weather-app.example/Weather.jad"));

        // mkdirs returns true only if it creates the directories, so a "sub" left over from an
        // earlier run fails here.
        assertTrue(new File(DIR, "sub").mkdirs());
        new FileOutputStream(new File(DIR, "sub/rain.wav")).close();
        try {
            Navigator.showScreen(m.settingsForm);
            press(m.settingsForm, "Проводник");
            screen("Проводник");
            FileBrowser b = m.infoScreen.form;
            open(b, "c/");
            open(b, "c/skltest/");
            open(b, "c/skltest/sub/");
            // Fire on a file picks it: the explorer closes and the path goes into the voice field.
            open(b, "c/skltest/sub/rain.wav");
            waitFor("the settings form", () -> current() == m.settingsForm);
            assertEquals("c/skltest/sub/rain.wav", m.voicePathField.getValue());
        } finally {
            // Deleted innermost first, because File.delete does not remove a directory that still
            // holds entries.
            new File(DIR, "sub/rain.wav").delete();
            new File(DIR, "sub").delete();
            DIR.delete();
        }
        press(m.settingsForm, "Назад");
        waitFor("the weather screen", () -> current() == m.weatherForm);
    }

    @Test
    public void b22_themeEditorPicksSavesAndAppliesTheUserTheme() throws Exception {
        // Box 9 starts cleared so the saved theme does not show until settings(9, 6) at the end.
        main m = settings(-9);
        press(m.weatherForm, "Настройки");
        waitFor("the settings form", () -> current() == m.settingsForm);
        press(m.settingsForm, "Редактор тем");
        waitFor("the palette", () -> m.colorState != null);
        ColorState cs = m.colorState;
        ColorPickerCanvas p = cs.canvas;
        // a press (key 4) then a one-pixel drag: the drag is measured from the press, so no key follows
        p.pointerPressed(2, p.getHeight() / 3);
        // The vertical cursor position after the press; the one-pixel drag must leave it
        // unchanged.
        Object y = get(p, "cursorY");
        p.pointerDragged(2, p.getHeight() / 3 + 1);
        assertEquals(y, get(p, "cursorY"));
        for (int i = 0; i < 30; i++) p.keyPressed(Navigator.keyRight);
        int first = cs.color;
        p.keyPressed(Navigator.keyFire);
        // Fire keeps the colour and moves the editor to slot 1.
        assertEquals(1, cs.index);
        cs.displayable.keyPressed(Navigator.keyFire);
        for (int i = 0; i < 40; i++) cs.canvas.keyPressed(Navigator.keyDown);
        int second = cs.color;
        cs.canvas.keyPressed(Navigator.keyFire);
        assertNotEquals(first, second);
        fire(cs.displayable, "Сохранить");
        waitFor("the settings form", () -> current() == m.settingsForm);
        // The record stores the colour without alpha and without leading zeros: 0x00FF00 is
        // written as "ff00".
        String hex1 = Integer.toHexString(first & 0xFFFFFF), hex2 = Integer.toHexString(second & 0xFFFFFF);
        assertTrue(WeatherForecast.readRecord("user_theme").startsWith("FonRGB1=" + hex1 + ";FonRGB2=" + hex2 + ";"));
        press(m.settingsForm, "Назад");
        waitFor("the weather screen", () -> current() == m.weatherForm);
        // Saving alone does not apply the theme while box 9 is cleared.
        assertNotEquals(first & 0xFFFFFF, ColorTheme.fillRgb1);
        // the skin change would paint over it at once: "Отключить смену скина" keeps the user theme
        settings(9, 6);
        assertEquals(first & 0xFFFFFF, ColorTheme.fillRgb1);
        assertEquals(second & 0xFFFFFF, Navigator.getTheme().fillRgb2);
    }

    /** Steps the weather screen right to a daytime slot; returns the skin (theme) it shows. */
    static int daySkin(main m) throws Exception {
        // Up to 20 steps right, until a slot whose time of day is "2".
        for (int i = 0; i < 20 && !"2".equals(WeatherForecast.getTimeOfDay()); i++) {
            Object before = m.weatherAnimation;
            press(m.weatherForm, "Право");
            waitFor("the next slot", () -> m.weatherAnimation != null && m.weatherAnimation != before);
        }
        assertEquals("2", WeatherForecast.getTimeOfDay());
        return Navigator.getTheme().themeIndex;
    }

    @Test
    public void c27_lightInterfaceSkinsAndOutlineFollowTheirBoxes() throws Exception {
        // Boxes 3, 6 and 7 are set one way here and the other way at the end; the asserts pin what
        // each combination shows.
        main m = settings(-3, 7, -6);
        assertTrue(DarkTheme.isEnabled());
        assertFalse(DarkTheme.outline);
        assertNotNull(get(m.weatherAnimation, "backgroundImage"));
        assertEquals(1, daySkin(m));
        // a slide ends by showing the screen it slid to: the screen it came from stays the one to go back to
        waitFor("the slide back from the settings", () -> Navigator.transition == null); // its keys go to the slide till it ends
        press(m.weatherForm, "Где я?");
        waitFor("the place", () -> Navigator.display.getCurrent() == m.geoForm && Navigator.transition == null);
        press(m.geoForm, "Текущий");
        waitFor("the results", () -> Navigator.display.getCurrent() == m.searchResults && Navigator.transition == null);
        Object results = m.searchResults;
        press(m.searchResults, "Назад");
        waitFor("the place", () -> Navigator.display.getCurrent() == m.geoForm && Navigator.transition == null);
        assertSame(results, Navigator.getPreviousDisplayable());
        // Back from the place must slide: a switch shown at once would end under 300 ms.
        long slide = System.currentTimeMillis();
        press(m.geoForm, "Назад");
        waitFor("the weather screen", () -> Navigator.display.getCurrent() == m.weatherForm && Navigator.transition == null);
        assertTrue("a slide takes its frames", System.currentTimeMillis() - slide >= 300);
        press(m.weatherForm, "Города");
        waitFor("the cities", () -> Navigator.display.getCurrent() == m.listChoice);
        press(m.listChoice, "Добавить");
        // three cities already: the limit is told; else an empty search is: a dialog either way
        waitFor("the search form", () -> current() instanceof ScrollDialog || Navigator.display.getCurrent() == m.findScreen);
        if (current() == m.findScreen) {
            // A blank name is rejected with a dialog, the same kind the city limit shows.
            m.cityField.setValue(" ");
            press(m.findScreen, "Поиск");
        }
        waitFor("a sliding dialog", () -> current() instanceof ScrollDialog);
        Object d = current();
        // The dialog leaves by itself; settings() cannot press "Настройки" while it is shown.
        waitFor("the dialog to slide away", () -> current() != d);
        settings(3, 6, -7);
        assertFalse(DarkTheme.isEnabled());
        assertTrue(DarkTheme.outline);
        assertNull(get(m.weatherAnimation, "backgroundImage"));
        assertEquals(4, daySkin(m));
    }

    @Test
    public void d23_helpShowsTheAnswersAndStarWipesEveryRecord() throws Exception {
        main m = ready();
        press(m.weatherForm, "Справка");
        screen("Справка");
        assertTrue(text(m.helpForm).contains("A: При включении нажимаем * и всё."));
        // More than five stores exist first, so an emptied list shows that the wipe happened.
        assertTrue(RecordStore.listRecordStores().length > 5);
        m.helpForm.keyPressed('*');
        // In MIDP, listRecordStores returns null, not an empty array, when no stores are left.
        waitFor("no records", () -> RecordStore.listRecordStores() == null);
    }

    @Test
    public void e24_exitSavesCityVoicePathAndSettingsRegistersTheAlarmAndEnds() throws Exception {
        main m = app(); // not ready(): after the wipe there is no first start to redo until a restart
        // MicroEmulator's PushRegistry refuses every alarm: a stand-in delegate takes note of it
        Vector<Object> alarm = new Vector<>();
        // Registered before "Выход" so the alarm set during exit reaches the proxy.
        org.microemu.microedition.ImplFactory.register(org.microemu.microedition.io.PushRegistryDelegate.class, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{org.microemu.microedition.io.PushRegistryDelegate.class, org.microemu.microedition.Implementation.class}, (p, method, a) -> {
                    // The first argument is the MIDlet class name, so the list is expected to read
                    // "[main]".
                    if (method.getName().equals("registerAlarm")) alarm.add(a[0]);
                    // A long result of 0 tells the caller that no earlier alarm was set; every
                    // other method returns null.
                    return method.getReturnType() == long.class ? 0L : null;
                }));
        m.voicePathField.setValue("c/rain.wav"); // the fields of the settings form
        // Index 0 is box 1; after exit it must be true in the saved record.
        m.settingsList.setChecked(0, true);
        press(m.weatherForm, "Выход");
        // notifyDestroyed in the Headless host (no --quit): destroyApp, then MicroEmulator's launcher takes over; the JVM lives on
        waitFor("the launcher", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != m);
        assertEquals(WeatherForecast.cityName, WeatherForecast.readRecord("last"));
        assertEquals("c/rain.wav", WeatherForecast.readRecord("path"));
        assertTrue(stored()[0]);
        assertEquals("[main]", alarm.toString());
    }
}
