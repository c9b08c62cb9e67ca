/*
 * Checks computations of the program that need no screen: GeoPoint distances in metres, the vector
 * Locator.buildRoute returns, the sun and calendar lines Geo.fillDetails writes, and Geo.scale
 * resizing. The class setup calls ready() first, so the shared MIDlet and the proxy settings
 * Harness makes are in place before any test runs. Each test compares against fixed reference
 * values, with small tolerances where the result is a measured time or distance.
 */
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The rules the locator jobs rest on: distances, route arrays, sun times, image scaling.
public class GeoRulesTest extends Harness {
    @BeforeClass
    public static void start() throws Exception {
        ready();
    }

    @Test
    public void distanceInMetres() {
        GeoPoint moscow = new GeoPoint(55.7558, 37.6173);
        // The expected 111195 m equals 6371000 × π / 180, the arc of one degree on a sphere of
        // 6371 km radius; the test allows 1 m either way.
        assertEquals(111195, GeoPoint.distance(new GeoPoint(0, 0), new GeoPoint(1, 0)), 1);
        assertEquals(633000, GeoPoint.distance(moscow, new GeoPoint(59.9343, 30.3351)), 2000); // Moscow - St Petersburg
        // Identical points must give exactly zero, so the tolerance here is 0.
        assertEquals(0, GeoPoint.distance(moscow, moscow), 0);
    }

    @Test
    public void routeStepsChainFromStartToEndThenTheSummary() {
        Vector route = Locator.buildRoute("Кременчуг", "Полтава, улица Гоголя, 7", 1);
        // The last element is the summary, not a step: start address, end address, start and end
        // coordinates, total time and total distance at indexes 0 to 5.
        String[] end = (String[]) route.lastElement();
        assertEquals("Кременчуг, Полтавская область, Украина", end[0]);
        assertEquals("улица Гоголя, 7, Полтава, Полтавская область, Украина", end[1]);
        assertEquals("49.0680000,33.4200000", end[2]);
        assertTrue(end[4] + " " + end[5], end[4].matches("\\d+ ч\\..*") && end[5].matches("\\d+ км"));
        // Walks the steps checking that each one starts where the previous one ended, beginning at
        // the summary's start coordinates; index 2 of a step is its start and index 3 its end.
        String at = end[2];
        for (int i = 0; i < route.size() - 1; i++) {
            String[] step = (String[]) route.elementAt(i);
            assertEquals("WALKING", step[0]);
            assertEquals(at, step[2]);
            // The first step opens with the heading instruction, later ones with a turn or a
            // "continue" instruction.
            assertTrue(step[5], step[5].startsWith(i == 0 ? "Направляйтесь на " : "Повер") || step[5].startsWith("Продолжайте"));
            assertTrue(step[4] + " " + step[6], step[4].contains("мин.") && step[6].matches("[\\d,]+ к?м"));
            at = step[3];
        }
        // The chain of steps must close exactly at the summary's end coordinates.
        assertEquals(end[3], at);
        assertTrue(route.size() >= 4);
        // An unknown place gives an empty vector rather than an exception.
        assertEquals(0, Locator.buildRoute("Нигдебург", "Полтава", 0).size());
    }

    /**
     * Builds a Geo at the given coordinates and asks for its 16 detail lines at noon Moscow time
     * on that date; m is 1-based, so it is shifted to Calendar's 0-based month.
     */
    static String[] sun(double lat, double lon, int y, int m, int d) {
        Geo g = new Geo();
        g.latitude = lat;
        g.longitude = lon;
        TimeZone msk = TimeZone.getTimeZone("Europe/Moscow");
        Calendar c = Calendar.getInstance(msk);
        c.clear();
        c.set(y, m - 1, d, 12, 0);
        String[] lines = new String[16];
        g.fillDetails(lines, c.getTimeInMillis(), msk);
        return lines;
    }

    static int minutes(String line) {
        // Reads the trailing "HH:MM" of a line as minutes past midnight; for a line ending "03:44"
        // that is 3 × 60 + 44 = 224.
        String t = line.substring(line.length() - 5);
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3));
    }

    @Test
    public void sunTimesAgainstTheTablesAndThePolarDayAndNight() {
        String[] moscow = sun(55.7558, 37.6173, 2026, 6, 21); // table: sunrise 03:44, sunset 21:18 MSK
        assertEquals("Дата: 21.06.2026 (вс)", moscow[0]);
        assertEquals(3 * 60 + 44, minutes(moscow[1]), 1);
        assertEquals(21 * 60 + 18, minutes(moscow[2]), 1);
        // 31 + 28 + 31 + 30 + 31 + 21 = 172 for 21 June of a non-leap year.
        assertEquals("День года: 172", moscow[15]);
        String[] spb = sun(59.9343, 30.3351, 2026, 12, 21); // table: 10:00 - 15:53
        assertEquals(10 * 60, minutes(spb[1]), 1);
        assertEquals(15 * 60 + 53, minutes(spb[2]), 1);
        // Latitude 68.96° lies north of the Arctic Circle, so the sun does not set at the June
        // solstice and does not rise at the December one; a zero day length follows.
        assertEquals("Восход Солнца: полярный день", sun(68.9585, 33.0827, 2026, 6, 21)[1]);
        String[] night = sun(68.9585, 33.0827, 2026, 12, 21);
        assertEquals("Заход Солнца: полярная ночь", night[2]);
        assertEquals("Долгота дня: 0 ч 00 мин", night[4]);
    }

    @Test
    public void scaleGivesExactlyTheSizeAndKeepsAlpha() {
        // Four ARGB pixels of a 2×2 image: transparent, opaque red, half-transparent green (alpha
        // 0x80) and opaque blue.
        int[] argb = {0x00000000, 0xFFFF0000, 0x8000FF00, 0xFF0000FF};
        Image src = Image.createRGBImage(argb, 2, 2, true);
        // The sizes cover enlarging, shrinking to a single pixel and scaling the two axes
        // unequally.
        for (int[] size : new int[][]{{5, 3}, {1, 1}, {2, 7}}) {
            Image r = Geo.scale(src, size[0], size[1]);
            assertArrayEquals(size, new int[]{r.getWidth(), r.getHeight()});
        }
        Image r = Geo.scale(src, 4, 4);
        int[] out = new int[16];
        r.getRGB(out, 0, 4, 0, 0, 4, 4);
        // In the 4×4 result the corners keep the source corners' colour and alpha: index 0 is
        // top-left, 3 top-right, 15 bottom-right, and 8 (row 2, column 0) falls in the lower-left
        // source pixel, so its alpha stays 0x80.
        assertEquals(0, out[0] >>> 24);
        assertEquals(0xFFFF0000, out[3]);
        assertEquals(0x80, out[8] >>> 24);
        assertEquals(0xFF0000FF, out[15]);
    }
}
