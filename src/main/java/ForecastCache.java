// "Озвучивать прогнозы": speaks the description of the shown forecast slot (translate_tts), kept in the record "mp3.<slot>".
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * key is the slot last given to store and text its description; spoken is the key the worker last
 * took. All of these and running are read and written only under this object's monitor.
 */
public final class ForecastCache implements Runnable {
    private String key = "", text = "", spoken = "";
    private boolean running;

    /**
     * Only records the slot and says nothing aloud until flush, though a worker that is already
     * running picks up the new key on its next pass.
     */
    synchronized void store(String key, String text) {
        this.key = key;
        this.text = text;
    }

    // speaks the latest stored slot in the background; a burst of calls speaks it once
    synchronized void flush() {
        // running allows a single worker thread. An empty key, meaning nothing has been stored
        // yet, starts none, and resetting spoken lets a later flush of the same slot speak it
        // again.
        if (!running && key.length() > 0) {
            running = true;
            spoken = "";
            new Thread(this).start();
        }
    }

    public void run() {
        String k, t;
        try {
            // The half-second pause lets a burst of store calls settle: if slots A, B and C are
            // stored within 500 ms, only C is fetched and played.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        while (true) {
            synchronized (this) {
                // The loop ends only when the stored key has not changed since it was taken, so a
                // slot chosen during playback is spoken next.
                if (key.equals(spoken)) {
                    running = false;
                    return;
                }
                spoken = k = key;
                t = text;
            }
            try {
                // spoken was already set, so a failed fetch or playback is swallowed and not
                // retried for the same key.
                byte[] b = speech(k, t);
                // An answer starting with 'R' (a RIFF header) plays as WAV, anything else as MP3.
                if (b.length > 0) AudioPlayer.playStream(new ByteArrayInputStream(b), b[0] == 'R' ? ".wav" : ".mp3");
            } catch (Throwable e) {
            }
        }
    }

    // record name within the 32 chars of RMS: "mp3." + "City HH:00 DD.MM.YYYY", a long city replaced by its hash
    private static String recordName(String key) {
        String name = "mp3." + key;
        // Over 32 chars, the city part becomes its hex hash, but the last 17 chars (" HH:00
        // DD.MM.YYYY") are kept so removeExpired can still read the slot. The result is at most
        // 4+8+17=29 chars.
        return name.length() <= 32 ? name : "mp3." + Integer.toHexString(key.hashCode()) + key.substring(key.length() - 17);
    }

    private static byte[] speech(String key, String text) throws Exception {
        String name = recordName(key);
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // A record already stored is returned without any network request.
            if (rs.getNumRecords() > 0) return rs.getRecord(1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int header = 0;
            for (int s = 0, e; s < text.length(); s = e + 1) {
                e = text.indexOf('.', s);
                if (e == -1) e = text.length();
                String sentence = text.substring(s, e).trim();
                while (sentence.length() > 0) {
                    // Text is cut at each '.', then into pieces of at most 100 chars at the last
                    // space before position 100. A word longer than that is cut hard at 100.
                    int cut = sentence.length() <= 100 ? sentence.length() : sentence.lastIndexOf(' ', 100);
                    if (cut <= 0) cut = Math.min(100, sentence.length());
                    byte[] b = Downloader.load("http://translate.google.com/translate_tts?tl=ru&q=" + Locator.encodeQuery(sentence.substring(0, cut)));
                    sentence = sentence.substring(cut).trim();
                    // For a WAV answer d is the offset of its sample data. An MP3 answer has d=0
                    // and is appended whole, and a RIFF answer without a data chunk (d=-1) is
                    // dropped.
                    int d = b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' ? dataStart(b) : 0;
                    if (d < 0) continue;
                    int n = b.length - d;
                    // A negative data size, as le reads sizes of 2^31 and up, leaves n as all
                    // remaining bytes.
                    if (d > 0 && le(b, d - 4) >= 0) n = Math.min(n, le(b, d - 4));
                    // Only the first piece's header is kept, so the joined pieces form one WAV
                    // file.
                    if (out.size() == 0) {
                        header = d;
                        out.write(b, 0, d);
                    }
                    out.write(b, d, n);
                }
            }
            byte[] all = out.toByteArray();
            if (header > 0) {
                // Patches the RIFF size (total minus 8) and the data chunk size (total minus
                // header) to the joined length.
                putLe(all, 4, all.length - 8);
                putLe(all, header - 4, all.length - header);
            }
            if (all.length > 0) rs.addRecord(all, 0, all.length);
            return all;
        } finally {
            // A store left without records is deleted so that failed fetches leave no empty
            // stores, and passed slots are pruned on every call.
            boolean empty = rs.getNumRecords() == 0;
            rs.closeRecordStore();
            if (empty) RecordStore.deleteRecordStore(name);
            removeExpired();
        }
    }

    // the offset of the sample data of a RIFF/WAVE file, -1 without a "data" chunk
    private static int dataStart(byte[] b) {
        // Chunks start after the 12-byte RIFF/WAVE header and span 8 header bytes plus their size
        // rounded up to even. A 16-byte fmt chunk at 12 puts the next chunk at 36, and a data
        // chunk there yields 44.
        for (int p = 12; p + 8 <= b.length; p += 8 + ((le(b, p + 4) + 1) & ~1)) {
            if (b[p] == 'd' && b[p + 1] == 'a' && b[p + 2] == 't' && b[p + 3] == 'a') return p + 8;
            // A negative size would move p backwards, so the scan stops.
            if (le(b, p + 4) < 0) break;
        }
        return -1;
    }

    private static int le(byte[] b, int p) {
        return (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF) << 16 | (b[p + 3] & 0xFF) << 24;
    }

    private static void putLe(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) b[p + i] = (byte) (v >> 8 * i);
    }

    // deletes the speech of slots that have passed (names end with " HH:00 DD.MM.YYYY")
    private static void removeExpired() {
        Calendar c = Calendar.getInstance();
        // now reads YYYYMMDDHH with zero-padded fields, so string order matches time order.
        String now = c.get(Calendar.YEAR) + WeatherForecast.padTwoDigits("" + (c.get(Calendar.MONTH) + 1))
                + WeatherForecast.padTwoDigits("" + c.get(Calendar.DAY_OF_MONTH)) + WeatherForecast.padTwoDigits("" + c.get(Calendar.HOUR_OF_DAY));
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            String n = names[i];
            // 21 is "mp3." plus the 17-char slot suffix, and shorter or foreign stores are left
            // alone.
            if (!n.startsWith("mp3.") || n.length() < 21) continue;
            // Rebuilds the name's " HH:00 DD.MM.YYYY" tail as YYYYMMDDHH. A slot before the
            // current hour is deleted, while the current hour's slot is kept.
            String slot = n.substring(n.length() - 4) + n.substring(n.length() - 7, n.length() - 5)
                    + n.substring(n.length() - 10, n.length() - 8) + n.substring(n.length() - 16, n.length() - 14);
            try {
                if (slot.compareTo(now) < 0) RecordStore.deleteRecordStore(n);
            } catch (Throwable e) {
            }
        }
    }
}
