/*
 * Covers the notification and speech boxes of the settings. setting ticks one box by its 0-based
 * index and presses Back. The first test deletes the cached slots of the city Back shows, so a
 * download must happen, then expects a "Траффик" alert counting more bytes than were counted
 * before. The second turns speech on, waits for the description cache's worker to stop, and checks
 * the stored WAV record. It then repeats the step and expects the same record count and no new
 * bytes. Each test clears its box at the end.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Job 26: "Оповещения" (traffic dialog after a download) and "Озвучивать прогнозы" (speech fetched once, kept in "mp3." + slot).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundJobsTest extends Harness {
    /** Ticks or clears one box of "Настройки" and goes back, which applies the settings and shows the forecast again. */
    static void setting(main m, int box, boolean on) throws Exception {
        press(m.weatherForm, "Настройки");
        waitFor("settings", () -> m.settingsForm != null && current() == m.settingsForm);
        m.settingsList.setChecked(box, on);
        press(m.settingsForm, "Назад");
    }

    @Test
    public void job26a_notificationsShowTheTrafficAfterADownload() throws Exception {
        main m = ready();
        // "last" holds "name,region"; the name alone followed by a space prefixes that city's slot
        // record names.
        String town = WeatherForecast.readRecord("last").split(",")[0]; // the city Back shows again
        for (String n : RecordStore.listRecordStores())
            if (n.startsWith(town + " ")) WeatherForecast.deleteRecord(n);
        int before = WeatherForecast.sessionBytes + Locator.bytesReceived;
        setting(m, 1, true);
        // The dialog text is split at the dot into two numbers. For "12.345 кБайт", the check
        // below computes 12*1024+345 = 12633.
        String[] kb = dialog(" кБайт").replace(" кБайт", "").split("\\.");
        assertEquals("Траффик", ((Alert) current()).getTitle());
        // The shown amount must exceed the bytes counted before the download, so it includes the
        // new transfer.
        assertTrue(Integer.parseInt(kb[0]) * 1024 + Integer.parseInt(kb[1]) > before);
        setting(m, 1, false);
    }

    @Test
    public void job26b_spokenForecastIsFetchedOnceAndKeptInARecord() throws Exception {
        main m = ready();
        Object cache = get(WeatherForecast.class, "descriptionCache");
        setting(m, 3, true);
        String name = "mp3." + WeatherForecast.cityName + " " + WeatherForecast.getCurrentTime();
        // The speech is fetched in the background; the cache's running flag drops once it has
        // finished.
        waitFor("the speech", () -> !(Boolean) get(cache, "running"));
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] wav = rs.getRecord(1);
        rs.closeRecordStore();
        // More than 44 bytes beginning with "RIFF" means a WAV header followed by sample data.
        assertTrue(wav.length > 44 && new String(wav, 0, 4, "ISO-8859-1").equals("RIFF"));
        // The received-byte count is kept so the second pass can prove nothing was downloaded
        // again.
        int bytes = Locator.bytesReceived;
        setting(m, 3, true);
        waitFor("the speech again", () -> !(Boolean) get(cache, "running"));
        rs = RecordStore.openRecordStore(name, false);
        // Still one record: the repeat reused the stored speech rather than adding to it.
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        assertEquals(bytes, Locator.bytesReceived);
        setting(m, 3, false);
    }
}
