import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

// Jobs 10-15 of "Еще >>>": charts, Астролаборатория, horoscope, finance informers, places search, panoramas.
public class WebJobsTest extends Harness {
    static final String KREMENCHUG = "Кременчуг,Полтавская область";

    /** Opens "Еще >>>" from the weather screen and picks an item. */
    static main more(String item) throws Exception {
        main m = ready();
        press(m.weatherForm, "Еще >>>");
        screen("Еще");
        pick(m.menuChoice, item);
        return m;
    }

    /** The images the form shows, in order. */
    static List<Image> images(FormScreen f) throws Exception {
        List<Image> l = new ArrayList<>();
        // Reads the form's items array by reflection and keeps the image of each ImageItem,
        // skipping other kinds of item.
        for (Object i : (Object[]) get(f, "items")) if (i instanceof ImageItem) l.add((Image) get(i, "image"));
        return l;
    }

    static int[] pixels(Image i) {
        // Copies the whole image as one int per pixel, row by row with the width as scan length,
        // so two arrays are equal only when the sizes and every pixel match.
        int[] p = new int[i.getWidth() * i.getHeight()];
        i.getRGB(p, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
        return p;
    }

    /** Waits for the image screen with n images, leaves it with Back and returns its text; the screen it was opened from shows again. */
    static String images(MenuCanvas from, main m, int n, List<Image> into) throws Exception {
        // Polls until the image screen is current and holds exactly n images; n is 0 for the
        // text-only horoscope.
        waitFor(n + " images", () -> current() == m.alertForm && images(m.alertForm).size() == n);
        StringBuilder text = new StringBuilder();
        // Keeps trimmed non-blank lines, drops any that read "null", and ends each kept line with
        // a newline, so the expected strings below end with one too.
        for (String l : text(m.alertForm).split("\n")) if (!l.trim().isEmpty() && !l.equals("null")) text.append(l.trim()).append('\n');
        into.addAll(images(m.alertForm));
        // lastScreen must point at the opener, the screen Back returns to.
        assertSame(from, m.lastScreen);
        press(m.alertForm, "Назад");
        assertSame(from, current());
        return text.toString();
    }

    static void back(main m, MenuCanvas s) throws Exception {
        // The menu is left directly, while any other opener needs one Back to reach "Еще" first.
        if (s != m.menuChoice) press(s, "Назад");
        screen("Еще");
        press(m.menuChoice, "Назад");
        waitFor("the weather screen", () -> current() == m.weatherForm);
    }

    @Test
    public void job10_chartsOfTheCurrentCity() throws Exception {
        main m = more("Графики");
        List<Image> shown = new ArrayList<>();
        // The three charts come in the order wind, pressure, temperature, with one caption line
        // each.
        assertEquals("График ветра на 9 дней\nГрафик давления на 9 дней\nГрафик температуры на 9 дней\n", images(m.menuChoice, m, 3, shown));
        String[] kinds = {"W1", "P", "1"};
        for (int i = 0; i < 3; i++)
            assertArrayEquals(pixels(Downloader.loadImage("http://informer.gismeteo.ru/G33536-" + kinds[i] + ".GIF", false)), pixels(shown.get(i)));
        back(m, m.menuChoice);
    }

    @Test
    public void job11_astrolabeShowsTheCityAndSunAndMoon() throws Exception {
        main m = more("Астролаборатория");
        screen("Астролаборатория");
        // Splitting on a newline with an optional space before it strips one trailing space per
        // line; the first line is also trimmed.
        String[] lines = text(m.helpForm).split(" ?\n");
        assertEquals(KREMENCHUG, lines[0].trim());
        assertEquals("Широта 49.068, долгота 33.42", lines[1]);
        String[] starts = {"Дата: ", "Восход Солнца: ", "Заход Солнца: ", "Солнечный полдень: ", "Долгота дня: ", "Гражданские сумерки: ",
                "Навигационные сумерки: ", "Астрономические сумерки: ", "Высота Солнца в полдень: ", "Склонение Солнца: ", "Фаза Луны: ",
                "Возраст Луны: ", "Освещённость Луны: ", "Новолуние: ", "Знак зодиака: ", "День года: "};
        // Two heading lines, the city and the coordinates, then the 16 labelled lines, each with
        // some value after its label.
        assertEquals(18, lines.length);
        for (int i = 0; i < 16; i++) assertTrue(lines[i + 2], lines[i + 2].startsWith(starts[i]) && lines[i + 2].length() > starts[i].length());
        back(m, m.helpForm);
    }

    @Test
    public void job12_horoscopeOfTheChosenSign() throws Exception {
        main m = more("Гороскоп");
        screen("Гороскоп");
        assertArrayEquals(new String[]{"Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева", "Весы", "Скорпион", "Стрелец", "Козерог", "Водолей", "Рыбы"}, items(m.horoscopeList));
        pick(m.horoscopeList, "Лев");
        String text = images(m.horoscopeList, m, 0, new ArrayList<>());
        assertTrue(text, text.matches("Лев\n[^\n]+ Счастливое число: \\d+\\.\n"));
        back(m, m.horoscopeList);
    }

    @Test
    public void job13_financeInformers() throws Exception {
        main m = more("Финансы");
        List<Image> shown = new ArrayList<>();
        images(m.menuChoice, m, 3, shown);
        int[][] sizes = {{160, 139}, {160, 139}, {150, 160}};
        for (int i = 0; i < 3; i++) assertArrayEquals(sizes[i], new int[]{shown.get(i).getWidth(), shown.get(i).getHeight()});
        back(m, m.menuChoice);
    }

    static String[] findPlaces(main m, String radius, String what) throws Exception {
        screen("Поиск");
        m.radiusField.setValue(radius);
        m.keywordField.setValue(what);
        press(m.searchForm, "Искать");
        // Waits until the result list is the current screen, then returns its entries.
        waitFor("places", () -> current() == m.resultChoice);
        return items(m.resultChoice);
    }

    @Test
    public void job14_placesNearByNearestFirstThenMapAndDetails() throws Exception {
        main m = more("Поиск мест");
        // Results list the nearest first, with the distance in metres in front; the park appears
        // twice, so duplicate entries are kept.
        assertArrayEquals(new String[]{"99 м Кафе «Шоколадница»", "146 м Кафе «Вареничная»", "500 м Приднепровский парк", "500 м Приднепровский парк"},
                findPlaces(m, "1000", "Кафе"));
        assertEquals("Найдено: 4", m.resultChoice.getTitle());
        pick(m.resultChoice, "146 м Кафе «Вареничная»");
        List<Image> shown = new ArrayList<>();
        // Two images for the cafe here and one for the museum below. The text gives coordinates,
        // address, description and name.
        assertEquals("49.0655,33.4170\nУкраина,Кременчуг,улица Ленина, 25\nУкраинская кухня: вареники, борщ, компот\nКафе «Вареничная»\n", images(m.resultChoice, m, 2, shown));
        // The second image spans the width of the screen.
        assertEquals(m.weatherForm.getWidth(), shown.get(1).getWidth());
        // Back from the result list returns to the menu, where the search is picked again with a
        // smaller radius.
        press(m.resultChoice, "Назад");
        pick(m.menuChoice, "Поиск мест");
        assertArrayEquals(new String[]{"211 м Краеведческий музей"}, findPlaces(m, "500", "музей"));
        pick(m.resultChoice, "211 м Краеведческий музей");
        assertEquals("49.0668,33.4158\nУкраина,Полтавская область,Кременчуг\nМузей истории Кременчуга и Приднепровья\nКраеведческий музей\n",
                images(m.resultChoice, m, 1, new ArrayList<>()));
        back(m, m.resultChoice);
    }

    @Test
    public void job15_panoramasInTheRadius() throws Exception {
        main m = more("Панорамы");
        screen("Панорамы");
        m.radiusField.setValue("700");
        press(m.searchForm, "Найти");
        List<Image> shown = new ArrayList<>();
        assertEquals("Краеведческий музей\n49.0668,33.4158\nПриднепровский парк\n49.0629,33.4231\nСвято-Успенский собор\n49.0700,33.4215\n",
                images(m.searchForm, m, 3, shown));
        // Each panorama must be as wide as the weather screen.
        for (Image i : shown) assertEquals(m.weatherForm.getWidth(), i.getWidth());
        back(m, m.searchForm);
    }
}
