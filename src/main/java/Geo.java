// Geo: image scaling (with a small cache) and the sun/moon tables of "Астролаборатория" (NOAA formulas, CLDC maths).
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import javax.microedition.lcdui.Image;

public final class Geo {
    /**
     * null turns caching off, and scale then builds a new image every time; init and reset switch
     * it on and off.
     */
    private static Hashtable cache;
    /**
     * Mean synodic month, in days.
     */
    private static final double SYNODIC = 29.530588853;
    private static final String[] PHASES = {"новолуние", "растущий серп", "первая четверть", "растущая луна",
            "полнолуние", "убывающая луна", "последняя четверть", "убывающий серп"};
    private static final String[] ZODIAC = {"Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева",
            "Весы", "Скорпион", "Стрелец", "Козерог", "Водолей", "Рыбы"};
    private static final String[] WEEK = {"вс", "пн", "вт", "ср", "чт", "пт", "сб"};

    public double latitude;
    public double longitude;

    // sun state for the last computed moment: declination, equation of time (min), apparent longitude (deg)
    private double decl, eqTime, sunLong;

    public static void init() {
        cache = new Hashtable();
    }

    public static void reset() {
        cache = null;
    }

    public static Image scale(Image src, int w, int h) {
        int sw = src.getWidth(), sh = src.getHeight();
        // The same size returns the source object itself.
        if (sw == w && sh == h) return src;
        Hashtable c = cache;
        if (c != null) {
            // The cache is keyed by source image and holds one scaled copy each. A hit needs the
            // same target size; otherwise the copy is rebuilt and replaces the old one.
            Image r = (Image) c.get(src);
            if (r != null && r.getWidth() == w && r.getHeight() == h) return r;
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest neighbour: output (x, y) takes source (x*sw/w, y*sh/h), e.g. 100 to 50
            // columns keeps every second column.
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) out[y * w + x] = in[row + x * sw / w];
        }
        // true keeps the alpha of the source pixels.
        Image r = Image.createRGBImage(out, w, h, true);
        if (c != null) {
            // At 8 entries the whole cache is emptied before the new one is added, so it never
            // holds more than 8.
            if (c.size() >= 8) c.clear();
            c.put(src, r);
        }
        return r;
    }

    public void fillDetails(String[] lines) {
        fillDetails(lines, System.currentTimeMillis(), TimeZone.getDefault());
    }

    // the 16 lines for the local day of `millis` in `tz`
    void fillDetails(String[] lines, long millis, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(new Date(millis));
        int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH), d = cal.get(Calendar.DAY_OF_MONTH);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // The offset in minutes at local noon of that date, e.g. UTC+3 -> 180.
        int offset = tz.getOffset(1, y, m, d, dow, 43200000) / 60000;
        // jd0 is the Julian day of 0h UTC on the local date; shifting millis by the offset before
        // flooring selects the local day rather than the UTC day.
        double jd0 = 2440587.5 + Math.floor((millis + offset * 60000L) / 86400000.0);

        // 90.833° is the usual sunrise and sunset zenith, allowing for refraction and the sun's
        // radius.
        double rise = event(jd0, 90.833, -1), set = event(jd0, 90.833, 1);
        // First guess of solar noon in UTC minutes, 4 minutes per degree of longitude, e.g.
        // longitude 30 -> 600 (10:00 UTC).
        double noon = 720 - 4 * longitude;
        // sun() overwrites decl, eqTime and sunLong. It runs after the event calls so that these
        // values belong to the corrected noon when they are read below.
        sun(jd0 + noon / 1440);
        noon -= eqTime;
        sun(jd0 + noon / 1440);
        double noonDecl = Math.toDegrees(decl);
        // Floor and a double modulo keep the index in 0..11 even for a negative longitude, e.g.
        // 95° -> 3.
        String sign = ZODIAC[((int) Math.floor(sunLong / 30) % 12 + 12) % 12];
        lines[0] = "Дата: " + twoDigits(d) + '.' + twoDigits(m + 1) + '.' + y + " (" + WEEK[dow - 1] + ')';
        lines[1] = "Восход Солнца: " + (Double.isInfinite(rise) ? polar(rise) : time(rise, offset));
        lines[2] = "Заход Солнца: " + (Double.isInfinite(set) ? polar(set) : time(set, offset));
        lines[3] = "Солнечный полдень: " + time(noon, offset);
        // Normally set minus rise. In polar cases -Infinity (sun always up) gives 1440 minutes and
        // +Infinity gives 0.
        double len = !Double.isInfinite(rise) ? set - rise : rise < 0 ? 1440 : 0;
        // Rounded to whole minutes, e.g. 754.6 -> 755 -> "12 ч 35 мин".
        int lm = (int) Math.floor(len + 0.5);
        lines[4] = "Долгота дня: " + lm / 60 + " ч " + twoDigits(lm % 60) + " мин";
        // Zeniths 96, 102 and 108 are 6°, 12° and 18° below the horizon.
        lines[5] = "Гражданские сумерки: " + twilight(jd0, 96, offset);
        lines[6] = "Навигационные сумерки: " + twilight(jd0, 102, offset);
        lines[7] = "Астрономические сумерки: " + twilight(jd0, 108, offset);
        // Noon altitude = 90 - |lat - decl|, e.g. lat 50, decl 20 -> "60.0°".
        lines[8] = "Высота Солнца в полдень: " + oneDecimal(90 - Math.abs(latitude - noonDecl)) + '°';
        lines[9] = "Склонение Солнца: " + oneDecimal(noonDecl) + '°';

        // Unlike jd0, this keeps the fraction of the day for the moon's age.
        double jd = 2440587.5 + millis / 86400000.0;
        // Days since a reference new moon, taken modulo the synodic month; Java's % keeps the
        // sign, so a negative age is moved up.
        double age = (jd - 2451550.2597) % SYNODIC;
        if (age < 0) age += SYNODIC;
        // Rounds the age to the nearest eighth, e.g. 14.8 / 29.53 * 8 ≈ 4.01 -> "полнолуние"; % 8
        // maps a nearly finished cycle back to new moon.
        lines[10] = "Фаза Луны: " + PHASES[(int) Math.floor(age / SYNODIC * 8 + 0.5) % 8];
        lines[11] = "Возраст Луны: " + oneDecimal(age) + " сут";
        // (1 - cos phase) / 2 in percent: 0 at age 0 and 100 at half a cycle.
        lines[12] = "Освещённость Луны: " + (int) Math.floor(50 * (1 - Math.cos(2 * Math.PI * age / SYNODIC)) + 0.5) + '%';
        double toNew = SYNODIC - age, toFull = SYNODIC / 2 - age;
        // After full moon, the next full moon is a whole cycle later.
        if (toFull < 0) toFull += SYNODIC;
        lines[13] = "Новолуние: " + day(millis + (long) (toNew * 86400000.0), tz) + ", полнолуние: " + day(millis + (long) (toFull * 86400000.0), tz);
        lines[14] = "Знак зодиака: " + sign;
        // Days before each month in a common year; a leap year adds one from March on (m > 1, as m
        // is 0-based).
        int[] cum = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        boolean leap = y % 4 == 0 && (y % 100 != 0 || y % 400 == 0);
        lines[15] = "День года: " + (cum[m] + d + (leap && m > 1 ? 1 : 0));
    }

    // UTC minutes after 0h UTC of day jd0 when the sun crosses `zenith` (dir -1 morning, 1 evening);
    // -Infinity: the sun stays above it all day, +Infinity: stays below
    double event(double jd0, double zenith, int dir) {
        // Starts from the noon guess and refines three times, computing the sun at the latest
        // estimate.
        double t = 720 - 4 * longitude;
        for (int i = 0; i < 3; i++) {
            sun(jd0 + t / 1440);
            double lat = Math.toRadians(latitude);
            // c is the cosine of the hour angle; outside -1..1 there is no crossing that day.
            double c = Math.cos(Math.toRadians(zenith)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
            if (c >= 1) return Double.POSITIVE_INFINITY;
            if (c <= -1) return Double.NEGATIVE_INFINITY;
            // 90° - asin(c) is the hour angle, converted at 4 minutes per degree; the morning
            // event comes before noon and the evening one after it.
            t = 720 - 4 * (longitude - dir * Math.toDegrees(Math.PI / 2 - asin(c))) - eqTime;
        }
        return t;
    }

    private String twilight(double jd0, double zenith, int offset) {
        double a = event(jd0, zenith, -1);
        // The infinities are caught by the ±1e9 tests: +Infinity means the sun never gets that
        // high, so "нет"; -Infinity means it never sinks that low, so "всю ночь".
        if (a > 1e9) return "нет";
        if (a < -1e9) return "всю ночь";
        return time(a, offset) + " - " + time(event(jd0, zenith, 1), offset);
    }

    private static String polar(double v) {
        return v > 0 ? "полярная ночь" : "полярный день";
    }

    /**
     * From Julian centuries since JD 2451545, sets sunLong in degrees, decl in radians and eqTime
     * in minutes for later reads. The fields are shared by event and fillDetails, so each reader
     * must call sun first.
     */
    private void sun(double jd) {
        double t = (jd - 2451545) / 36525;
        double l0 = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360;
        double mr = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        double c = Math.sin(mr) * (1.914602 - t * (0.004817 + 0.000014 * t)) + Math.sin(2 * mr) * (0.019993 - 0.000101 * t) + Math.sin(3 * mr) * 0.000289;
        double om = Math.toRadians(125.04 - 1934.136 * t);
        sunLong = l0 + c - 0.00569 - 0.00478 * Math.sin(om);
        double eps = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60 + 0.00256 * Math.cos(om));
        decl = asin(Math.sin(eps) * Math.sin(Math.toRadians(sunLong)));
        double y = Math.tan(eps / 2);
        y *= y;
        double l = Math.toRadians(l0);
        // The bracket is in radians; toDegrees and the factor 4 turn it into minutes of time.
        eqTime = 4 * Math.toDegrees(y * Math.sin(2 * l) - 2 * e * Math.sin(mr) + 4 * e * y * Math.sin(mr) * Math.cos(2 * l)
                - 0.5 * y * y * Math.sin(4 * l) - 1.25 * e * e * Math.sin(2 * mr));
    }

    /**
     * atan without Math.atan: each of three steps x/(1+sqrt(1+x²)) halves the angle, so the result
     * is 8 times the Taylor series of the reduced value, summed up to x^17.
     */
    private static double atan(double x) {
        for (int i = 0; i < 3; i++) x = x / (1 + Math.sqrt(1 + x * x));
        double x2 = x * x, p = x, s = 0;
        for (int n = 1; n < 18; n += 2, p *= -x2) s += p / n;
        return 8 * s;
    }

    private static double asin(double x) {
        // Uses asin(x) = atan(x / sqrt(1 - x²)).
        return atan(x / Math.sqrt(1 - x * x));
    }

    private static String time(double utcMin, int offset) {
        // Adds the offset, rounds to the minute and wraps into one day, moving a negative
        // remainder up, e.g. -30 -> 1410 -> "23:30".
        int v = (int) Math.floor(utcMin + offset + 0.5) % 1440;
        if (v < 0) v += 1440;
        return twoDigits(v / 60) + ':' + twoDigits(v % 60);
    }

    private static String day(long millis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTime(new Date(millis));
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + '.' + twoDigits(c.get(Calendar.MONTH) + 1);
    }

    private static String oneDecimal(double v) {
        long t = (long) Math.floor(Math.abs(v) * 10 + 0.5);
        // Rounds to one decimal and drops the minus when the result is 0.0, e.g. -0.04 -> "0.0",
        // -2.36 -> "-2.4".
        return (v < 0 && t != 0 ? "-" : "") + t / 10 + '.' + t % 10;
    }

    private static String twoDigits(int v) {
        return v < 10 ? "0" + v : "" + v;
    }
}
