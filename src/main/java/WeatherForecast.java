/*
 * Downloads per-city weather forecasts as XML over HTTP, stores each forecast period in its own
 * RMS record store, and turns stored values into a spoken Russian description. updateForecast is
 * the entry point: it resets the static forecast fields, serves a stored slot when one exists for
 * the requested (or next stored) hour, and otherwise downloads, tokenizes and writes each parsed
 * period before reloading the slot after the requested hour. Stores are named from the town, hour
 * and date and hold one record of 17 newline-separated values, while a store named "list" holds
 * the saved city entries that lookupCityId, findNextSlot and listValidRecords consult. All state
 * is static and shared: the getters read whatever fields the last updateForecast left, and
 * rsSession and lineBuffer are reused across calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static state and methods, so every caller shares one current forecast.
 */
public final class WeatherForecast {
    
    static {
        new Hashtable();
    }
    
    /**
     * Charset for record bytes in both writeRecord and readRecord; changing it changes how
     * existing stores decode.
     */
    private static String encoding = "UTF-8";
    /**
     * Town part of the last updateForecast argument, the text before the first comma; it prefixes
     * every record key and is spoken by addCache.
     */
    public static String cityName = "";
    private static String lastSegment = "";
    /**
     * Full city argument of the last updateForecast, with its comma part.
     */
    public static String cityQuery = "";
    /**
     * Single store handle shared by the record methods; they are static synchronized, so they
     * serialize on the class lock while using it.
     */
    private static RecordStore rsSession;
    /**
     * Failure count kept across updateForecast calls: one failure triggers a single retry, a
     * second resets it to zero and reports the error.
     */
    private static int retryCount = 0;
    /**
     * Working buffer of readLine, shared by every call; its 300 chars set the chunk size and the
     * 294 escape boundary there.
     */
    private static char[] lineBuffer = new char[300];
    
    
    // parsed forecast attributes
    private static String timeOfDay = "";
    private static String cloudiness = "";
    private static String precipitation = "";
    private static String rainPower = "";
    private static String stormPower = "";
    private static String pressureMax = "";
    private static String pressureMin = "";
    /**
     * Temperatures stay as signed integer text; getTemperatureMax and getTemperatureMin add a plus
     * sign only for positive values.
     */
    private static String temperatureMax = "";
    private static String temperatureMin = "";
    private static String windMax = "";
    private static String windMin = "";
    private static String windDirection = "";
    private static String humidityMax = "";
    private static String humidityMin = "";
    private static String heatMax = "";
    private static String heatMin = "";
    private static String weekday = "";
    /**
     * Hour and date part of the record key the fields were last loaded from or written to.
     */
    private static String currentTime = "";
   
    /**
     * Hour of the slot chosen by updateForecast; 12 before the first call, and unchanged when the
     * hour text fails to parse.
     */
    public static int currentHour = 12;
    /**
     * Bytes downloaded in this session, summed per request from Content-Length or, when that is
     * not positive, from the decoded text length.
     */
    public static int sessionBytes = 0;
    
    /**
     * When set, each download ends with a traffic dialog, the voice clip and a vibration.
     */
    public static boolean voiceAlert = false;
    public static AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * When set, every loaded or written slot also gets a spoken description stored in
     * descriptionCache.
     */
    public static boolean speakForecasts = true;
    
    static {
        // Constructs a CityIndex once at class initialization and keeps no reference to it here;
        // lookupCityId goes through the static CityIndex.index.
        new CityIndex();
    }
    
    /**
     * Spoken text per record key, filled by addCache; updateForecast calls flush after loading a
     * slot.
     */
    private static ForecastCache descriptionCache = new ForecastCache();
    
    /**
     * Probes by opening without create, so any failure counts as absent. Keys are cut to 32
     * characters, the MIDP store-name limit, as in the other record methods, so keys sharing their
     * first 32 characters share a store.
     */
    public static synchronized boolean recordExists(String key) {
        if (key.trim().length() == 0) return false;
        if (key.length() > 32) key = key.substring(0, 32);
        
        try {
            rsSession = RecordStore.openRecordStore(key, false);
            rsSession.closeRecordStore();
            return true;
        } catch (Throwable t) {
            try {
                // The open failed, so rsSession still refers to whatever store it held before; the
                // close is attempted anyway and its failure ignored.
                rsSession.closeRecordStore();
            } catch (Throwable e) { }
            return false;
        }
    }
    
    /**
     * Returns the text of record 1, or "" for an empty key, a missing store, an empty record or a
     * read error; errors are shown through main.instance.showError rather than thrown.
     */
    public static synchronized String readRecord(String key) {
        if (key.length() > 32) key = key.substring(0, 32);
        if (key.trim().length() == 0) return "";
        
        String value = "";
        if (recordExists(key)) {
            try {
                rsSession = RecordStore.openRecordStore(key, false);
                
                // Record id 1 is valid because writeRecord recreates the store before adding, and
                // the first record of a new store gets id 1.
                byte[] bytes = rsSession.getRecord(1);
                if (bytes.length == 0) value = ""; else value = new String(bytes, encoding);
                
                rsSession.closeRecordStore();
            } catch (Throwable e) {
                try {
                    rsSession.closeRecordStore();
                } catch (Throwable ee) { 
                }
                main.instance.showError("getRecord: " + key + " " + e.toString());
                return "";
            }
        }
        return value;
    }
    
    /**
     * Replaces the store's content with one record and returns the milliseconds the write took;
     * 100 comes back for an empty key or on failure, and updateForecast sleeps for whatever is
     * returned.
     */
    public static synchronized long writeRecord(String key, String data) {
        if (key.length() > 32) key = key.substring(0, 32);
        long start = System.currentTimeMillis();
        if (key.trim().length() == 0) return 100;
        // Whitespace-only data becomes a single space so the record always holds at least one
        // byte.
        if (data.trim().length() == 0) data = " ";
        // Deleting first makes the new record land as id 1 in a fresh store, which readRecord
        // depends on.
        if (recordExists(key)) deleteRecord(key);
        try {
            byte[] bytesData = data.getBytes(encoding);
            rsSession = RecordStore.openRecordStore(key, true);
            rsSession.addRecord(bytesData, 0, bytesData.length);
            rsSession.closeRecordStore();
            // Math.abs turns start minus end into the positive elapsed time.
            return Math.abs(start - System.currentTimeMillis());
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                rsSession.closeRecordStore(); 
            } catch (Throwable e) { }
            main.instance.showError("setRecord: " + key + " " + t.toString());
        }
        return 100;
    }
    
    /**
     * Deletes the whole store named by the key; empty or absent keys return silently and a delete
     * failure is shown as an error.
     */
    public static synchronized void deleteRecord(String key) {
        if (key.length() > 32) key = key.substring(0, 32);
        if (key.trim().length() == 0) return;
        if (!recordExists(key)) return; 
        if (rsSession == null) return;
        
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Throwable e) {
            main.instance.showError("delRecord: " + key + " " + e.toString());
        }
    }
    
    /**
     * Resolves a city string to its numeric informer id through CityIndex.index; returns 0 when
     * neither the string nor a saved list entry resolves, and Integer.parseInt throws if an index
     * value is not a number.
     */
    public static int lookupCityId(String cityName) {
        CityIndex.index.load(cityName);
        if (CityIndex.index.entries.containsKey(cityName)) {
            String value = (String) CityIndex.index.entries.get(cityName);
            // The index is cleared only after a hit; a miss leaves whatever load put there.
            CityIndex.index.clear();
            return Integer.parseInt(value);
        }
        // a stored slot names only the town: it stands for the saved "Город,Область" of that town
        String[] saved = splitString(readRecord("list"), " \n");
        for (int i = 0; i < saved.length; i++) {
            // Recursion ends because each level needs an entry starting with a strictly longer
            // prefix. Example: "Town" matches the saved "Town,Region" and is looked up again as
            // that whole string.
            if (saved[i].trim().startsWith(cityName + ",")) return lookupCityId(saved[i].trim());
        }
        return 0;
    }
    
    /**
     * Loads the forecast for the requested hour into the static fields, downloading and storing
     * all periods when no store covers that slot; it returns 1 on every path. Arguments are
     * decimal text, padded or not.
     */
    public static int updateForecast(String city, String requestedHour, String requestedDay, String requestedMonth, String requestedYear) { 
        // Every field restarts as "0", so a period whose tags omit a value is stored with "0",
        // which addCache can still parse as an integer.
        timeOfDay = "0";
        windMin = "0";
        windMax = "0";
        humidityMin = "0";
        humidityMax = "0";
        windDirection = "0";
        heatMin = "0"; 
        heatMax = "0"; 
        pressureMin = "0"; 
        pressureMax = "0"; 
        temperatureMin = "0"; 
        temperatureMax = "0"; 
        stormPower = "0";
        rainPower = "0";
        precipitation = "0";
        cloudiness = "0";
        weekday = "0";

        String hour = requestedHour;
        String day = requestedDay;
        String month = requestedMonth;
        String year = requestedYear;

        cityName = city;
        cityQuery = city;
        // cityName keeps only the text before the first comma: "Town,Region" gives "Town"; with a
        // leading comma (l == 0) the whole string is kept.
        int l = city.indexOf(",");
        if (l > 0) {
            String[] p = splitString(city, ",");
            cityName = p[0];
        }
        
        // If the exact requested slot is not stored, switch to the first stored slot after it for
        // this city; findNextSlot returns the input unchanged when nothing is found.
        if (!recordExists(cityName + " " + padTwoDigits(hour) + ":00 " + 
                padTwoDigits(day) + "." + padTwoDigits(month) + "." + year)) {
            String[] dt = findNextSlot(hour, day, month, year);
            hour = dt[0];
            day = dt[1];
            month = dt[2];
            year = dt[3];
        }
        
        try {
            currentHour = parseNumber(hour);
        } catch (Throwable e) { }
        
        // Padding builds the same "HH:00 DD.MM.YYYY" suffix that findNextSlot compares against.
        hour  = padTwoDigits(hour) + ":00";
        day   = padTwoDigits(day);
        month = padTwoDigits(month);
        currentTime = hour + " " + day + "." + month + "." + year;
        
        if (recordExists(cityName + " " + currentTime)) {
            // Values come back in the 17-line order the download path writes; a shorter record
            // throws at the first missing index, leaving earlier fields assigned and the rest at
            // "0".
            String[] values = splitString(readRecord(cityName + " " + currentTime).trim(),"\n");
            
            try {
                timeOfDay      = values[0]; cloudiness     = values[1];
                precipitation  = values[2]; rainPower      = values[3];
                stormPower     = values[4];
                pressureMax    = values[5]; pressureMin    = values[6];
                temperatureMax = values[7]; temperatureMin = values[8];
                windMax        = values[9];
                windMin = values[10]; windDirection = values[11];
                humidityMax = values[12]; humidityMin = values[13];
                heatMax = values[14]; heatMin = values[15];
                weekday = values[16];
                
                if (speakForecasts) {
                    addCache(cityName + " " + currentTime);
                    descriptionCache.flush();
                }
            } catch (Throwable t) { 
                main.instance.showError("get from cache: " + t.toString());
            }
           
            // A stored slot returns here without touching the network or the retry counter.
            return 1;
        }
        
        String parsedString = null;
        try {
            // lookupCityId gets the full argument, not cityName, so the region part can pick the
            // id; id 0 is requested when nothing resolves.
            String id = "" + lookupCityId(city);
            HttpConnection con = (HttpConnection) Connector.open("http://informer.gismeteo.ru/xml/" + id + "_1.xml");
            con.setRequestMethod("GET");
            
            // The random number makes each request's User-Agent differ.
            con.setRequestProperty("User-Agent", System.getProperty("microedition.platform")+ "/" + Math.abs(new Random().nextInt()));
            con.setRequestProperty("Accept-Language", "ru-ru,ru;");
            
            if (con.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = con.openInputStream(); 
                StringBuffer buffer = new StringBuffer("");
                String s = null;
                InputStreamReader streamReader = new InputStreamReader(in);
                while (true) {
                    // readLine returns null only at end of stream with nothing pending; lines are
                    // joined without separators because the parser splits on tag characters
                    // instead.
                    s = readLine(streamReader);
                    if (s != null) buffer.append(s);
                    if (s == null) break;
                }
                in.close();
                // Content-Length wins when positive; otherwise the decoded character count is
                // used.
                sessionBytes += con.getLength() > 0 ? (int) con.getLength() : buffer.length();
                con.close();
                // Lowercasing lets tag and attribute names match the lowercase prefixes tested
                // below.
                String xml = buffer.toString().toLowerCase();
                parsedString = xml;
                
                l = xml.indexOf("<forecast");
                // Drops everything before the first forecast tag; when the tag is absent or at
                // index 0 the text is kept whole.
                if (l > 0) xml = xml.substring(xml.indexOf("<forecast"), xml.length()).trim();
                // Stripping quotes, slashes and '<' turns a tag such as <pressure max="750"
                // min="745"/> into pressure max=750 min=745>, so splitting on '>' gives one token
                // per tag and then ' ' and '=' give key/value pairs.
                xml = replaceAll(xml, "\"", "");
                xml = replaceAll(xml, "/", "");
                xml = replaceAll(xml, "<", "").trim();
                parsedString = xml;
                
                String[] records = splitString(xml, "</forecast>");
                String xmlPart = "";
                for (int i = 0; i < records.length; i++) {
                    xmlPart = records[i];
                    lastSegment = xmlPart;
                    // Each token is one tag; a closing forecast tag becomes a bare "forecast"
                    // token with no '=' pairs and changes nothing.
                    String[] xmlPartRecords = splitString(xmlPart, ">");
                    for (int r = 0; r < xmlPartRecords.length; r++) {
                        String s2 = xmlPartRecords[r].trim();
                        String d = "=";
                            // Date attributes replace the locals that form the record key, so tags
                            // after a forecast tag are stored under that period's time; hour gets
                            // ":00" appended, but the parts are used as the XML gives them.
                            if (s2.startsWith("forecast")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    // m > 0 skips tokens without '=' and tokens that start with
                                    // it.
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("day")) day = value;
                                        if (key.equals("month")) month = value;
                                        if (key.equals("year")) year = value;
                                        if (key.equals("hour")) hour = value + ":00";
                                        if (key.equals("weekday")) weekday = value;
                                        if (key.equals("tod")) timeOfDay = value;
                                    }
                                }
                            } else if (s2.startsWith("phenomena")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("cloudiness")) cloudiness = value;
                                        if (key.equals("precipitation")) precipitation = value;
                                        if (key.equals("rpower")) rainPower = value;
                                        if (key.equals("spower")) stormPower = value;
                                    }
                                }
                            } else if (s2.startsWith("pressure")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("max")) pressureMax = value;
                                        if (key.equals("min")) pressureMin = value;
                                    }
                                }
                            } else if (s2.startsWith("temperature")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("max")) temperatureMax = value;
                                        if (key.equals("min")) temperatureMin = value;
                                    }
                                }
                            } else if (s2.startsWith("wind")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("direction")) windDirection = value;
                                        if (key.equals("max")) windMax = value;
                                        if (key.equals("min")) windMin = value;
                                    }
                                }
                            } else if (s2.startsWith("relwet")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("max")) humidityMax = value;
                                        if (key.equals("min")) humidityMin = value;
                                    }
                                }
                            } else if (s2.startsWith("heat")) {
                                String[] kv = splitString(s2, " ");
                                for (int z = 0; z < kv.length; z++) {
                                    String xmlNodeRecord = kv[z];
                                    int m = xmlNodeRecord.indexOf(d);
                                    if (m > 0) {
                                        String key   = xmlNodeRecord.substring(0, m);
                                        String value = xmlNodeRecord.substring(m + d.length(), xmlNodeRecord.length());
                                        if (key.equals("max")) heatMax = value;
                                        if (key.equals("min")) heatMin = value;
                                    }
                                }
                            }
                        // The store for the current period is rewritten after every token with all
                        // 17 fields, so its final content is the one written after the period's
                        // last tag; earlier writes carry partial or previous-period values.
                        currentTime = hour + " " + day + "." + month + "." + year;
                        try {
                            // This field order is the record layout both read paths index by
                            // position, timeOfDay at 0 through weekday at 16.
                            long sleepTime = writeRecord(cityName + " " + currentTime,
                                    timeOfDay+"\n"+cloudiness+"\n"+precipitation+"\n"+rainPower+"\n"+stormPower+"\n"+
                                    pressureMax+"\n"+pressureMin+"\n"+temperatureMax+"\n"+temperatureMin+"\n"+
                                    windMax+"\n"+windMin+"\n"+windDirection+"\n"+
                                    humidityMax+"\n"+humidityMin + "\n" + heatMax+"\n"+heatMin+
                                    "\n" + weekday);
                            
                            // pause as long as the write took
                            Thread.sleep(sleepTime);
                            if (speakForecasts) addCache(cityName + " " + currentTime); 
                        } catch (Exception e) { }
                    }
                }
            }
                        
            if (voiceAlert) {
                 // Shows kilobytes as quotient and remainder of 1024: 2560 bytes reads "2.512
                 // кБайт", the digits after the dot being bytes, not tenths.
                 main.showDialog("Траффик", (sessionBytes + Locator.bytesReceived) / 1024 + "." + 
                         ((sessionBytes + Locator.bytesReceived) % 1024) + " кБайт", 4000);
                         
                 audioPlayer.play("voice"); 
                 Navigator.vibrate("100v500p100v200p100v");
            }
            
            if (speakForecasts) {
                addCache(cityName + " " + currentTime);
                descriptionCache.flush();
            }
            
        } catch (Throwable t) {
            // One failure retries the whole call once with the original arguments; the retry also
            // runs the code below, and then this call continues to it too. A second consecutive
            // failure resets the counter and shows the error with the partly parsed text.
            retryCount++;
            if (retryCount < 2) {
                updateForecast(city, requestedHour, requestedDay, requestedMonth, requestedYear);
            } else {
                retryCount = 0;
                main.instance.showError("load & parse: " + t.toString()+" / "+parsedString);
            }
        }
        
        // Reached after any download attempt: the slot shown is the first stored one strictly
        // after the requested hour, since findNextSlot starts at hour + 1, falling back to the
        // requested slot itself when none is found.
        String[] dt = findNextSlot(requestedHour, requestedDay, requestedMonth, requestedYear);
            
            hour = dt[0];
            day = dt[1];
            month = dt[2];
            year = dt[3];
            
            currentTime = padTwoDigits(hour) + ":00" + " " +
                        padTwoDigits(day) + "." + padTwoDigits(month) + "." + year;
    
            // If that slot is not stored, the fields keep whatever the download left in them.
            if (recordExists(cityName + " " + currentTime)) {
                String values[] = splitString(readRecord(cityName + " " + currentTime).trim(),"\n");
                
                try {
                    timeOfDay      = values[0]; cloudiness     = values[1];
                    precipitation  = values[2]; rainPower      = values[3];
                    stormPower     = values[4];
                    pressureMax    = values[5]; pressureMin    = values[6];
                    temperatureMax = values[7]; temperatureMin = values[8];
                    windMax        = values[9];
                    windMin = values[10]; windDirection = values[11];
                    humidityMax = values[12]; humidityMin = values[13];
                    heatMax = values[14]; heatMin = values[15];
                    weekday = values[16];
                    retryCount = 0;
                    
                    if (speakForecasts) {
                        addCache(cityName + " " + currentTime);
                        descriptionCache.flush();
                    } 
                } catch (Throwable t) { 
                    main.instance.showError("get cache2: " + t.toString());
                }
            } retryCount = 0;
            
            // The description is stored again even when the slot was missing, built from whatever
            // the fields hold.
            if (speakForecasts) {
                addCache(cityName + " " + currentTime);
                descriptionCache.flush();
            } return 1;
    }
    
    /**
     * Builds Russian sentences from the current static fields, not from the store named by
     * recordKey, and stores them under that key, so callers must load the fields for recordKey
     * first; any parse or index failure stores "" and shows the error.
     */
    private static void addCache(String recordKey) {
        StringBuffer buffer = new StringBuffer("");
        
            try {
                String time = "";
                
                int tod = Integer.parseInt(getTimeOfDay());
                // Time of day 0 to 3 maps to night, morning, day and evening; any other value says
                // day.
                switch(tod) {
                    case 0: time = "ночь"; break;
                    case 1: time = "утро"; break;
                    case 2: time = "день"; break;
                    case 3: time = "вечер"; break;
                    default: time = "день"; break;
                } String ph = "";
                
                int rpow = Integer.parseInt(getRainPower());
                int prec = Integer.parseInt(getPrecipitation());
                int spow = Integer.parseInt(getStormPower());
                
                // Later tests override earlier ones, so precipitation wins over storm power: spow
                // 0 with prec 10 gives "без осадков", and prec 4 with rpow 1 gives "дождь". Codes
                // matching none of these leave ph empty, and only a period is appended.
                if (spow == 0) ph = "возможна гроза";
                if (spow == 1) ph = "гроза";
                if (prec == 4 && rpow == 0) ph = "возможен дождь";
                if (prec == 4 && rpow == 1) ph = "дождь";
                if (prec == 5) ph = "ливень";
                if (prec == 5 && rpow == 0) ph = "возможен ливень";
                if (prec == 5 && rpow == 1) ph = "ливень";
                if (prec == 6 && rpow == 0) ph = "возможен снег";
                if (prec == 6 && rpow == 1) ph = "снег";
                if (prec == 7) ph = "снегопад";
                if (prec == 7 && rpow == 0) ph = "возможен снегопад";
                if (prec == 7 && rpow == 1) ph = "снегопад";
                if (prec == 8) ph = "гроза";
                if (prec == 8 && rpow == 0) ph = "возможна гроза";
                if (prec == 8 && rpow == 1) ph = "гроза";
                if (prec == 10) ph = "без осадков";
                if (prec == 9) ph = "нет данных";
                // Index 0 is calm, then eight compass directions clockwise from north; a direction
                // outside 0..8 throws and empties the text.
                String winds[] = new String[] {"штиль","северный","северо-восточный",
                    "восточный","юго-восточный","южный","юго-западный","западный","северо-западный"};
                
                buffer.append("Погода в " + cityName + ".");
                buffer.append(getWeekdayName() + ", " + time + "."); 
                buffer.append(ph + ".");
                
                // Each spoken figure is max minus half the spread, with integer division
                // truncating toward zero: pressure 750 and 745 gives 750 - 5/2 = 748.
                buffer.append("Давление " +
                        (Integer.parseInt(getPressureMax()) - (Integer.parseInt(getPressureMax()) - 
                        Integer.parseInt(getPressureMin()))/2)
                        + " миллиметров ртутного столба.");
                
                // Temperature reads the fields directly, without the plus sign getTemperatureMax
                // adds: max -3, min -8 gives -3 - 5/2 = -5.
                buffer.append("Температура " +
                        (Integer.parseInt(temperatureMax.trim()) - (Integer.parseInt(temperatureMax.trim()) - 
                        Integer.parseInt(temperatureMin.trim()))/2) + " градусов.");
                
                buffer.append("Ветер " + winds[Integer.parseInt(getWindDirection())] + ", " +
                        (Integer.parseInt(getWindMax()) - (Integer.parseInt(getWindMax()) - 
                        Integer.parseInt(getWindMin()))/2) + " метров в секунду.");
                buffer.append("Влажность " +
                        (Integer.parseInt(getHumidityMax()) - (Integer.parseInt(getHumidityMax()) - 
                        Integer.parseInt(getHumidityMin()))/2) + " процентов."); 
                
            }  catch (Exception e) { buffer.setLength(0); main.instance.showError("cache: " + e.toString()); }
            
            // Runs after the catch too, so a failed build stores "" for the key.
            descriptionCache.store(recordKey, buffer.toString());
    }
    
    /**
     * Returns the forecast stores that are not yet past and belong to a town found in the "list"
     * record, deleting past ones together with their ".mp3" companion stores as a side effect.
     */
    public static String[] listValidRecords() {
        String[] records = new String[0];
        
        try {
            records = RecordStore.listRecordStores();
            
            // listRecordStores returns null when the suite has no stores.
            if (records == null || records.length == 0) return new String[0];
            
            Vector validRecords = new Vector();
            Calendar current = Calendar.getInstance();
            // Without a "list" record the query is fixed text, so only towns whose first word
            // occurs inside it pass the filter.
            Calendar record = Calendar.getInstance(); String query = "abc";
            if (recordExists("list")) query = readRecord("list");
            
            for (int i=0; i<records.length; i++) {
                // Names without a space, such as "list", and names starting with "mp3." are not
                // forecast slots and are skipped.
                if (records[i].indexOf(" ") >= 0 && !records[i].startsWith("mp3.")) {
                    String[] data = splitString(records[i], " ");
                    
                    // Hour and date are taken from the end, so town names containing spaces still
                    // parse; the town test below uses only the first word.
                    String hour = data[data.length - 2];
                    String date = data[data.length - 1];
                    
                    String[] times = splitString(hour,":");
                    String[] dates = splitString(date,".");
                    
                    // One Calendar is reused for every name, so second, minute, hour, day, month
                    // and year are all set each time; MONTH is zero-based, hence the minus one.
                    record.set(Calendar.SECOND, 0);
                    record.set(Calendar.MINUTE, 0);
                    record.set(Calendar.HOUR_OF_DAY, parseNumber(times[0]));
                    record.set(Calendar.DAY_OF_MONTH, parseNumber(dates[0]));
                    record.set(Calendar.MONTH, parseNumber(dates[1]) - 1);
                    record.set(Calendar.YEAR, parseNumber(dates[2]));
                    
                    // A slot counts as past once now is after its hour start, so the 15:00 slot is
                    // deleted shortly after 15:00.
                    if (current.after(record)) {
                        deleteRecord(records[i]);
                        deleteRecord(records[i].concat(".mp3"));
                    } else {
                        // indexOf is a substring test, so a town whose name is part of another
                        // listed name also passes.
                        if (query.indexOf(data[0].trim()) != -1)
                            validRecords.addElement(records[i]);
                    }
                }
            }
            
            records = new String[validRecords.size()];
            validRecords.copyInto(records);
            return records;
        } catch (Throwable e) {
            main.instance.showError("getrecordlist: " + e.toString());
        }
        
        return records;
    }
    
    /**
     * Finds the first stored slot for cityName strictly after the given hour, scanning hour by
     * hour to the end of the following year; returns the inputs unchanged when there is no "list"
     * record, the list lacks cityName, nothing matches or parsing fails. Returned parts are
     * unpadded numbers as text.
     */
    private static String[] findNextSlot(String hour, String day, String month, String year) {
        try {
            if (!recordExists("list")) return new String[] { hour, day, month, year };
            String query = readRecord("list").trim();
            if (query.indexOf(cityName) == -1) return new String[] { hour, day, month, year };
            
            // listValidRecords also deletes past stores, so every search prunes storage.
            String[] records = listValidRecords();
            int nhour  = parseNumber(hour) + 1;
            int nday   = parseNumber(day);
            int nmonth = parseNumber(month); 
            int nyear  = parseNumber(year);
                        
            // Each loop restarts from its low bound only after its first pass: hour 23 on the last
            // day of a year starts the hour loop at 24, which runs nothing, and the next candidate
            // is midnight on the first day of the next year.
            for (int i=nyear; i<nyear+2; i++) {
                for (int j=nmonth; j<13; j++) {
                    // Days run to 31 in every month; impossible ones such as day 31 of month 2
                    // simply never match.
                    for (int k=nday; k<32; k++) {
                        for (int z=nhour; z<24; z++) {
                            String currentDate =
                                padTwoDigits(z + "") + ":00 " +
                                padTwoDigits(k + "") + "." + padTwoDigits(j + "") + "." + i;
                            
                            for (int c=0; c<records.length; c++) {
                                // Matches by equal String.hashCode of the store name and the
                                // candidate key, whose hour, day and month are padded to two
                                // digits.
                                if (records[c].hashCode() == (cityName + " " + currentDate).hashCode())
                                    return new String[] { z+"", k+"", j+"", i+"" };
                            }
                        } nhour = 0;
                    } nday = 1;
                } nmonth = 1;
            }
        } catch (Throwable e) {
            main.instance.showError("nextEvent: " + e.toString());
        }
        
        return new String[] { hour, day, month, year };
    }
    
    /**
     * Like the other plain getters, substitutes "" for a null field.
     */
    public static String getTimeOfDay() {
        if (timeOfDay != null) return timeOfDay;
        return "";
    }
    
    /**
     * Hour and date suffix of the last slot loaded or written, in the form used in record keys.
     */
    public static String getCurrentTime() {
        return currentTime;
    }
    
    /**
     * Weekday codes run from Sunday as 1 to Friday as 6; any other value, including the reset
     * value "0", reads as Saturday.
     */
    public static String getWeekdayName() {
        if (weekday.equals("1")) return "воскресенье";
        if (weekday.equals("2")) return "понедельник";
        if (weekday.equals("3")) return "вторник";
        if (weekday.equals("4")) return "среда";
        if (weekday.equals("5")) return "четверг"; 
        if (weekday.equals("6")) return "пятница"; 
        return "суббота";
    }
    
    public static String getCloudiness() {
        if (cloudiness != null) return cloudiness;
        return "";
    }
    
    public static String getPrecipitation() {
        if (precipitation != null) return precipitation;
        return "";
    }
    
    public static String getRainPower() {
        if (rainPower != null) return rainPower;
        return "";
    }
    
    public static String getStormPower() {
        if (stormPower != null) return stormPower;
        return "";
    }

    public static String getPressureMax() {
        if (pressureMax != null) return pressureMax;
        return "";
    }

    public static String getPressureMin() {
        if (pressureMin != null) return pressureMin;
        return "";
    }
    
    public static String getTemperatureMax() {
        // Adds a plus sign only for positive values: "5" gives "+5", while "0" and "-3" come back
        // unchanged; non-numeric text throws NumberFormatException.
        if (Integer.parseInt(temperatureMax.trim()) > 0) return "+".concat(String.valueOf(temperatureMax));
        return temperatureMax;
    }
    
    public static String getTemperatureMin() {
        if (Integer.parseInt(temperatureMin.trim()) > 0) return "+".concat(String.valueOf(temperatureMin));
        return temperatureMin;
    }

    public static String getWindMax() {
        if (windMax != null) return windMax;
        return "";
    }

    public static String getWindMin() {
        if (windMin != null) return windMin;
        return "";
    }

    /**
     * Numeric text that addCache uses to index its direction names.
     */
    public static String getWindDirection() {
        if (windDirection != null) return windDirection;
        return "";
    }

    public static String getHumidityMax() {
        if (humidityMax != null) return humidityMax;
        return "";
    }

    public static String getHumidityMin() {
        if (humidityMin != null) return humidityMin;
        return "";
    }
    
    /**
     * Splits on the whole separator string and keeps empty pieces: "a,,b," with "," gives a, "",
     * b, "". A null source gives null; an empty source or empty separator gives a one-element
     * array holding the source.
     */
    public static String[] splitString(String source, String sep) {
        if (source == null) return null;
        
        if (source.length() == 0 || sep == null || sep.length() == 0) {
            String[] t = new String[1];
            t[0] = source;
            return t;
        }
        
        Vector result = new Vector();
        
        int start = 0;
        int end = source.indexOf(sep, start);
        
        while (end != -1) {
            result.addElement(source.substring(start, end));
            start = end + sep.length();
            end = source.indexOf(sep, start);
        }
        // The tail after the last separator is always added, so the result has at least one
        // element.
        result.addElement(source.substring(start));

        String[] parts = new String[result.size()];
        result.copyInto(parts);
        return parts;
    }
    
    /**
     * Replaces every non-overlapping occurrence from left to right: replaceAll("a/b/c", "/", "")
     * gives "abc". replace must not be empty, because indexOf finds an empty string at every
     * position.
     */
    public static String replaceAll(String source, String replace, String replaceWith) {
        // The leading space seed is removed again by the final substring(1).
        String result = " ";	
        String txt = source;
        int l = replace.length();
        int pos = txt.indexOf(replace);
        while (pos>=0) {
            result += txt.substring(0, pos) + replaceWith;
            txt = txt.substring(pos + l);
            pos = txt.indexOf(replace);
        }
        
        result += txt;
        return result.substring(1);
    }
    
    /**
     * Prepends one zero to strings shorter than two characters: "5" gives "05" and "" gives "0";
     * longer strings come back as they are.
     */
    public static String padTwoDigits(String string) {
        if (string.length() < 2) string = "0" + string;
        return string;
    }
    
    /**
     * Text starting with a zero loses its zeros before parsing, so "08" gives 8, and "00" becomes
     * empty and gives 0 through the length check.
     */
    private static int parseNumber(String s) {
        if (s.startsWith("0"))
            s = replaceAll(s, "0", "").trim();
        if (s.length() == 0) return 0;
        return Integer.parseInt(s);
    }
    
    // reads one line, decoding \\uXXXX escapes
    private static String readLine(InputStreamReader reader) throws IOException {
        // Chars are gathered until a carriage return, end of stream, a NUL char or a full buffer;
        // the result is trimmed, so the line feed of a CRLF pair, which begins the next read, is
        // removed.
        int count = 0;
        StringBuffer sb = new StringBuffer();
        int ic = -1;

        while (count<lineBuffer.length && (ic = reader.read()) > 0 && ic != '\r')
            lineBuffer[count++] = (char)ic;
        while (count > 0) {
            // start of an escape that may continue beyond the buffered chars
            int carry = -1;
            int start = 0;
            while (start < count) {
                if (lineBuffer[start] != '\\') {
                    sb.append(new String(lineBuffer, start, 1));
                    start++;
                    continue;
                }
                if (start >= 294) {
                    carry = start;
                    break;
                }
                if (lineBuffer[start+1] == 'u') {
                    try {
                        int i = Integer.parseInt(new String(lineBuffer, start+2, 4), 16);
                        start += 6;
                        sb.append(new String(new char[] { (char)i }));
                        continue;
                    } catch (NumberFormatException nfe) { }
                }
                sb.append(new String(lineBuffer, start, 1));
                start++;
            }

            // A carriage return or end of stream ends the line once the current chunk is decoded;
            // otherwise the next chunk is read.
            if (ic == '\r' || ic < 0) break;
            if (carry != -1) {
                int tc = count;
                count = 0;
                // Chars from the carried backslash onward move to the buffer start, and the next
                // chunk is appended after them.
                for (int p = carry; p < lineBuffer.length && p < tc; p++) lineBuffer[count++] = lineBuffer[p];
            } else count = 0;
            while (count<lineBuffer.length && (ic = reader.read()) > 0 && ic != '\r')
                lineBuffer[count++] = (char)ic;
        }

        // null signals end of input only when nothing was decoded; an empty line before more input
        // yields "".
        if (ic == -1 && sb.length() == 0) return null;
        return sb.toString().trim();
    }
}
