// Stand-in for informer.gismeteo.ru (forecast XML, charts), the update descriptors (updates.example, weather-app.example),
// the bank informers (www.ukrbanks.info, www.rusbanks.info), www.hyrax.ru (horoscope), shortiki.com and translate.google.com (speech).
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves made-up content, unlike the real informer, which gives actual forecasts. Forecasts and
 * charts are computed by slot from the city id, the date and the city's latitude, so the same
 * request on the same day gives the same values, which the tests recompute to check the app. Bank
 * informers, horoscopes, shortiki and speech are drawn or picked per day from fixed tables and
 * formulas.
 */
final class WeatherStandIn {
    /** The gismeteo ids of the app's city index (src/main/resources/res/cities.txt: "Город,Область<TAB>id"), id -> city name. */
    static Map<String, String> cityIds() {
        Map<String, String> m = new HashMap<>();
        for (String[] r : StandInServer.rows(new File(System.getProperty("standin.cities", "src/main/resources/res/cities.txt")), "\t"))
            if (r.length > 1) m.putIfAbsent(r[1].trim(), r[0].split(",")[0].trim());
        return m;
    }

    /** Forecast values of one slot: tod, cloudiness, precipitation, rpower, spower, pressure max/min, temperature max/min,
     *  wind min/max/direction, humidity max/min, heat min/max; derived from the id and the date (and the city's latitude). */
    static int[] slot(int id, Calendar c, double lat) {
        int doy = c.get(Calendar.DAY_OF_YEAR), year = c.get(Calendar.YEAR), tod = c.get(Calendar.HOUR_OF_DAY) / 6;
        Random d = StandInServer.rnd(id, year, doy), r = StandInServer.rnd(id, year, doy, tod);
        double mean = 8 - (lat - 49) * 0.8 - 13 * Math.cos(2 * Math.PI * (doy - 20) / 365.0) + d.nextGaussian() * 3;
        int tmax = (int) Math.round(mean + new int[]{-3, -1, 3, 0}[tod] + r.nextInt(2)), tmin = tmax - 1 - r.nextInt(3);
        int cloud = Math.max(0, Math.min(3, d.nextInt(4) + r.nextInt(3) - 1)), prec = 10, rpower = 0;
        if (cloud >= 2 && r.nextInt(3) > 0) {
            prec = tmax <= 0 ? 6 + r.nextInt(2) : tmax > 15 && r.nextInt(4) == 0 ? 8 : 4 + r.nextInt(2);
            rpower = r.nextInt(2);
        }
        int pmax = 745 + d.nextInt(15) - 7 + r.nextInt(3), wmin = d.nextInt(4) + r.nextInt(2), wmax = wmin + 1 + r.nextInt(4);
        int hmax = Math.min(100, 50 + cloud * 10 + (prec != 10 ? 12 : 0) + r.nextInt(10));
        return new int[]{tod, cloud, prec, rpower, prec == 8 && rpower == 1 ? 1 : 0, pmax, pmax - 1 - r.nextInt(3), tmax, tmin,
                wmin, wmax, 1 + (d.nextInt(8) + r.nextInt(3) + 7) % 8, hmax, hmax - r.nextInt(8), tmin - wmax / 2 - 1, tmax - wmax / 3};
    }

    static double latitudeOf(String city) {
        for (String[] t : StandInServer.table("towns.txt")) if (t[0].equals(city)) return Double.parseDouble(t[3]);
        return 50;
    }

    static StandInServer.Answer informer(String id) {
        String city = cityIds().get(id);
        if (city == null || !id.matches("\\d+")) return StandInServer.NOT_FOUND;
        double lat = latitudeOf(city), lon = 0;
        for (String[] t : StandInServer.table("towns.txt")) if (t[0].equals(city)) lon = Double.parseDouble(t[4]);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<MMWEATHER>\r\n<REPORT type=\"frc3\">\r\n");
        try {
            x.append("<TOWN index=\"").append(id).append("\" sname=\"").append(URLEncoder.encode(city, "UTF-8")).append("\" latitude=\"")
                    .append((int) lat).append("\" longitude=\"").append((int) lon).append("\">\r\n");
        } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 4; i++) {
            do c.add(Calendar.HOUR_OF_DAY, 1); while (c.get(Calendar.HOUR_OF_DAY) % 6 != 3);
            int[] v = slot(Integer.parseInt(id), c, lat);
            x.append(String.format(Locale.ROOT, "<FORECAST day=\"%02d\" month=\"%02d\" year=\"%d\" hour=\"%02d\" tod=\"%d\" predict=\"0\" weekday=\"%d\">\r\n"
                            + "<PHENOMENA cloudiness=\"%d\" precipitation=\"%d\" rpower=\"%d\" spower=\"%d\"/>\r\n<PRESSURE max=\"%d\" min=\"%d\"/>\r\n"
                            + "<TEMPERATURE max=\"%d\" min=\"%d\"/>\r\n<WIND min=\"%d\" max=\"%d\" direction=\"%d\"/>\r\n<RELWET max=\"%d\" min=\"%d\"/>\r\n"
                            + "<HEAT min=\"%d\" max=\"%d\"/>\r\n</FORECAST>\r\n",
                    c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), v[0],
                    c.get(Calendar.DAY_OF_WEEK), v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15]));
        }
        return StandInServer.xml(x.append("</TOWN>\r\n</REPORT>\r\n</MMWEATHER>\r\n").toString());
    }

    /** The 9-day charts: kind W1 = wind, P = pressure, 1 = temperature (max and min), at 15:00 of each day from today. */
    static StandInServer.Answer chart(String id, String kind) {
        String city = cityIds().get(id);
        if (city == null) return StandInServer.NOT_FOUND;
        int w = 230, h = 120, n = 9, k = kind.equals("W1") ? 9 : kind.equals("P") ? 5 : 7;
        int[][] v = new int[n][];
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 15);
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        String[] days = new String[n];
        for (int i = 0; i < n; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            v[i] = slot(Integer.parseInt(id), c, latitudeOf(city));
            days[i] = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            lo = Math.min(lo, Math.min(v[i][k], v[i][k + 1]));
            hi = Math.max(hi, Math.max(v[i][k], v[i][k + 1]));
        }
        if (kind.equals("W1")) lo = 0;
        hi = Math.max(hi, lo + 1);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = StandInServer.canvas(img, new Color(0xF4F8FC));
        String title = kind.equals("W1") ? "Ветер, м/с" : kind.equals("P") ? "Давление, мм рт.ст." : "Температура, °C";
        StandInServer.label(g, city + ": " + title, 4, 12, 10, new Color(0x203050));
        int top = 18, bottom = h - 14, left = 26, step = (w - left - 6) / (n - 1);
        g.setColor(new Color(0xC8D4E0));
        for (int i = 0; i < n; i++) {
            g.drawLine(left + i * step, top, left + i * step, bottom);
            StandInServer.label(g, days[i], left + i * step - 5, h - 3, 9, Color.DARK_GRAY);
        }
        StandInServer.label(g, String.valueOf(hi), 2, top + 8, 9, Color.DARK_GRAY);
        StandInServer.label(g, String.valueOf(lo), 2, bottom, 9, Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        for (int s = 0; s < 2; s++) {
            g.setColor(s == 0 ? new Color(0xD04020) : new Color(0x2060C0));
            for (int i = 0; i + 1 < n; i++)
                g.drawLine(left + i * step, bottom - (v[i][k + s] - lo) * (bottom - top) / (hi - lo),
                        left + (i + 1) * step, bottom - (v[i + 1][k + s] - lo) * (bottom - top) / (hi - lo));
        }
        return StandInServer.png(img);
    }

    /** The update descriptor: the built JAD's attributes with the newest version known (standin.version, the built JAD, or 1.0). */
    static StandInServer.Answer descriptor(String host) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("MIDlet-Name", "Skl-Weather");
        a.put("MIDlet-Vendor", "Skl");
        a.put("MIDlet-Version", "1.0");
        a.put("MIDlet-1", "Skl-Weather,,main");
        for (String[] r : StandInServer.rows(new File("target/skl-weather.jad"), "\t"))
            if (r[0].indexOf(':') > 0) a.put(r[0].substring(0, r[0].indexOf(':')), r[0].substring(r[0].indexOf(':') + 1).trim());
        a.put("MIDlet-Version", System.getProperty("standin.version", a.get("MIDlet-Version")));
        a.put("MIDlet-Jar-URL", "http://" + host + "/Weather.jar");
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : a.entrySet()) s.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        return StandInServer.text("text/vnd.sun.j2me.app-descriptor", s.toString());
    }

    static StandInServer.Answer jar() {
        try {
            return new StandInServer.Answer(200, "application/java-archive", Files.readAllBytes(new File("target/skl-weather.jar").toPath()));
        } catch (IOException e) { return StandInServer.NOT_FOUND; }
    }

    /** A bank informer of the size in its file name: NBU or CBR currency rates, or NBU metal prices, for today. */
    static StandInServer.Answer bankInformer(String host, String path) {
        Matcher m = Pattern.compile("(\\d+)x(\\d+)\\.jpg$").matcher(path);
        if (!m.find()) return StandInServer.NOT_FOUND;
        int w = Math.min(640, Integer.parseInt(m.group(1))), h = Math.min(640, Integer.parseInt(m.group(2)));
        boolean metals = path.contains("_met_"), cbr = host.contains("rusbanks");
        String[] names = metals ? new String[]{"Золото", "Серебро", "Платина", "Палладий"} : cbr ? new String[]{"USD", "EUR", "UAH 10"} : new String[]{"USD 100", "EUR 100", "RUB 10"};
        double[] base = metals ? new double[]{11500, 250, 14000, 5600} : cbr ? new double[]{29.5, 40.7, 37.0} : new double[]{799.0, 1102.0, 27.1};
        long day = LocalDate.now().toEpochDay();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = StandInServer.canvas(img, Color.WHITE);
        g.setColor(cbr ? new Color(0x1C4E8C) : new Color(0x1E7A3C));
        g.fillRect(0, 0, w, 22);
        StandInServer.label(g, (cbr ? "ЦБ РФ" : metals ? "НБУ: металлы" : "НБУ") + " " + today(), 4, 15, 11, Color.WHITE);
        int row = (h - 26) / names.length;
        for (int i = 0; i < names.length; i++) {
            double today = rate(base[i], day, names[i]), delta = today - rate(base[i], day - 1, names[i]);
            int y = 24 + i * row + row / 2 + 5;
            StandInServer.label(g, names[i], 4, y, 11, Color.BLACK);
            StandInServer.label(g, StandInServer.fmt(today, base[i] >= 100 ? 2 : 4), w / 2 - 10, y, 11, Color.BLACK);
            StandInServer.label(g, (delta >= 0 ? "▲" : "▼"), w - 14, y, 11, delta >= 0 ? new Color(0x1E8C1E) : new Color(0xC01E1E));
        }
        return StandInServer.png(img);
    }

    static String today() { return LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")); }

    private static double rate(double base, long day, String name) {
        return base * (1 + 0.015 * Math.sin(day / 9.0 + name.length()) + 0.004 * (StandInServer.rnd(name, day).nextDouble() - 0.5));
    }

    static final String[] SIGNS = {"Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева", "Весы", "Скорпион", "Стрелец", "Козерог", "Водолей", "Рыбы"};
    private static final String[][] PHRASES = {
            {"День обещает быть спокойным.", "Звезды благоприятствуют новым начинаниям.", "Сегодня стоит прислушаться к интуиции.",
                    "Первая половина дня принесет приятные новости.", "День потребует собранности и терпения.", "Удачный день для общения и встреч."},
            {"В работе возможны неожиданные предложения.", "Финансовые вопросы лучше отложить до вечера.", "Хорошее время для поездок и прогулок.",
                    "Близкие люди нуждаются в вашем внимании.", "Не спешите с важными решениями.", "Займитесь делами, которые давно откладывали."},
            {"Вечер проведите в кругу семьи.", "Берегите силы и высыпайтесь.", "Улыбка поможет избежать споров.",
                    "Вечером возможен приятный сюрприз.", "Не забудьте о прогулке на свежем воздухе.", "Доверяйте старым друзьям."}};

    static StandInServer.Answer horoscope() {
        LocalDate today = LocalDate.now();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<rss version=\"2.0\">\r\n<channel>\r\n<title>Гороскоп на ")
                .append(today()).append("</title>\r\n");
        for (String sign : SIGNS) {
            Random r = StandInServer.rnd(sign, today.toEpochDay());
            x.append("<item>\r\n<title>").append(sign).append("</title>\r\n<description>");
            for (String[] p : PHRASES) x.append(p[r.nextInt(p.length)]).append(' ');
            x.append("Счастливое число: ").append(1 + r.nextInt(99)).append(".</description>\r\n</item>\r\n");
        }
        return StandInServer.xml(x.append("</channel>\r\n</rss>\r\n").toString());
    }

    private static final String[][] STORY = {
            {"Синоптик", "Программист", "Бабушка", "Студент", "Начальник", "Кот", "Сосед", "Таксист"},
            {"обещал солнечный день", "купил новый зонт", "проспал будильник", "решил начать бегать по утрам",
                    "взял отпуск на неделю", "нашел старый телефон", "записался на курсы", "поверил прогнозу"},
            {"и весь день шел дождь.", "а зонт пригодился соседу.", "но понедельник все равно наступил.", "и теперь все смотрят на небо.",
                    "но кот оказался умнее.", "а снег выпал в мае.", "и это было лучшее решение за год.", "но прогноз опять сбылся наоборот."}};

    static StandInServer.Answer shortiki() {
        long day = LocalDate.now().toEpochDay();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<rss version=\"2.0\">\r\n<channel>\r\n<title>Шортики</title>\r\n");
        for (int i = 0; i < 10; i++) {
            Random r = StandInServer.rnd("shortik", day, i);
            x.append("<item>\r\n<title>Шортик №").append(day % 1000 * 10 + i).append("</title>\r\n<description>");
            for (String[] p : STORY) x.append(p[r.nextInt(p.length)]).append(' ');
            x.setLength(x.length() - 1);
            x.append("</description>\r\n</item>\r\n");
        }
        return StandInServer.xml(x.append("</channel>\r\n</rss>\r\n").toString());
    }

    /** Speech: an 8 kHz 8-bit mono WAV, 60 ms a character, each letter a tone (plus noise for consonants) from its code. */
    static StandInServer.Answer speech(String text) {
        int per = 480, n = Math.min(Math.max(1, text.length()), 500) * per;
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        Random noise = StandInServer.rnd(text);
        for (int i = 0; i < n; i++) {
            char c = i / per < text.length() ? Character.toLowerCase(text.charAt(i / per)) : ' ';
            double env = Math.sin(Math.PI * (i % per) / per), v = 0;
            if (Character.isLetterOrDigit(c)) {
                v = 0.6 * Math.sin(2 * Math.PI * (180 + c * 37 % 240) * i / 8000.0);
                if ("аеёиоуыэюяaeiouy".indexOf(c) < 0) v += 0.3 * (noise.nextDouble() - 0.5);
            }
            wav[44 + i] = (byte) (128 + (int) (100 * env * v));
        }
        return new StandInServer.Answer(200, "audio/x-wav", wav);
    }
}
