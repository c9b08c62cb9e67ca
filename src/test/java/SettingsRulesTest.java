/*
 * Checks two record formats behind the settings jobs. The first test saves a known pattern of nine
 * boxes, flips every box, calls the private loadSettings by reflection and expects the pattern
 * back. The second saves a ColorState palette to "user_theme", applies the record through
 * Navigator.applyTheme, reads it into a new ColorState and compares slot by slot. Both tests
 * restore what they changed in finally blocks, so later tests start from the same state.
 */
import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.*;

// The rules under jobs 21-22: the "Stngs" record round trip, and the "user_theme" record as ColorTheme.loadColors reads it.
public class SettingsRulesTest extends Harness {

    @Test
    public void settingsRecordLoadsBackIntoTheBoxes() throws Exception {
        main m = ready();
        // was keeps the boxes as found so finally can set and save them again; want fixes nine box
        // values.
        boolean[] was = m.settingsList.getChecked().clone(), want = {true, false, true, true, false, false, true, false, true};
        Method load = main.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        try {
            for (int i = 0; i < want.length; i++) m.settingsList.setChecked(i, want[i]);
            m.saveSettings();
            // Each box is flipped, so a load that left the boxes alone would fail the comparison
            // below.
            for (int i = 0; i < want.length; i++) m.settingsList.setChecked(i, !want[i]);
            load.invoke(m);
            assertArrayEquals(want, m.settingsList.getChecked());
        } finally {
            for (int i = 0; i < was.length; i++) m.settingsList.setChecked(i, was[i]);
            m.saveSettings();
        }
    }

    @Test
    public void themeRecordIsKeyHexPairsThatLoadColorsReadsBackSlotBySlot() throws Exception {
        main m = ready();
        int skin = Navigator.getTheme().themeIndex;
        ColorState cs = new ColorState();
        // every slot its own colour, with alpha bits the record must drop
        for (int i = 0; i < cs.colors.length; i++) cs.colors[i] = 0xAB000000 | (0x102030 + i * 0x050301);
        cs.onCommand(command(cs.displayable, "Сохранить"), cs.displayable);
        try {
            String r = WeatherForecast.readRecord("user_theme");
            assertTrue(r, r.startsWith("FonRGB1=102030;FonRGB2=152331;FonFrameRGB=1a2632;"));
            // TextRGB is written before BorderTextRGB.
            assertTrue(r.indexOf(";TextRGB=") < r.indexOf(";BorderTextRGB="));
            Navigator.applyTheme(r);
            ColorState back = new ColorState();
            back.canvas.running = false;
            for (int i = 0; i < cs.colors.length; i++) assertEquals("slot " + i, cs.colors[i] & 0xFFFFFF, back.colors[i]);
            // the longer keys first: each key reads its own value, not that of a key containing it
            Navigator.applyTheme("BorderTextRGB=ff0000;TextRGB=123456;AlertLabelRGB=ff00;LabelRGB=abcdef;");
            assertEquals(0x123456, ColorTheme.textRgb);
            assertEquals(0xabcdef, ColorTheme.labelRgb);
        } finally {
            // The skin read at the start is put back, the test record deleted and the weather
            // screen shown again.
            Navigator.applyThemeOption(skin);
            WeatherForecast.deleteRecord("user_theme");
            Navigator.showScreen(m.weatherForm);
        }
    }
}
