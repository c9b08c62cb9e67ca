/*
 * Starts one MIDlet for the whole JVM and gives the tests ways to drive and read it. app()
 * launches MicroEmulator's headless host once, after starting the local HTTP and SMTP server and
 * setting the proxy and cell system properties; ready() then brings the program past its first-run
 * help to a loaded forecast. Helpers read private fields by reflection, poll with waitFor until a
 * condition holds, and invoke commands as the soft keys would, through main.onCommand or a list's
 * OK command. Screen state is read from Navigator's static current field, so every check follows
 * what is on display at that moment.
 */
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.fail;

// Runs the MIDlet in MicroEmulator's Headless host against the stand-in server (stubs/server), and drives it as the keys would.
class Harness {
    /**
     * The directory handed to the server for received mail; MailJobsTest reads the .eml files in
     * it.
     */
    static final File MAIL = new File("target/mail");
    private static boolean started;

    interface Cond {
        boolean ok() throws Exception;
    }

    static synchronized main app() throws Exception {
        // The flag is set before startup, so a later call never starts a second emulator even if
        // this one failed; synchronized keeps concurrent callers from racing past the check.
        if (!started) {
            started = true;
            // The returned HTTP port becomes the proxy, so the program's web requests reach the
            // local server; SMTP uses standin.smtp, 2525 by default, the same default MailJobsTest
            // uses.
            int port = StandInServer.start(0, Integer.getInteger("standin.smtp", 2525), MAIL);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            // The cell identity the program's locator reads; LocatorJobsTest changes these and
            // restores cell 15021 afterwards.
            System.setProperty("com.nokia.mid.cellid", "15021");
            System.setProperty("com.nokia.mid.lac", "4011");
            System.setProperty("com.nokia.mid.countrycode", "255");
            System.setProperty("com.nokia.mid.networkid", "1");
            // A memory record store keeps records only for this JVM, so the first-run path in
            // ready() runs once per suite.
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/skl-weather.jad", "main"});
            // A non-null weatherForm marks the program as started far enough to be driven.
            waitFor("the MIDlet to start", () -> main.instance != null && main.instance.weatherForm != null);
        }
        return main.instance;
    }

    /** The MIDlet past its first start, with Кременчуг loaded and the weather screen showing. */
    static main ready() throws Exception {
        main m = app();
        // No "last" record means a first start: accept the help, search for the city and pick it
        // from the results.
        if (!WeatherForecast.recordExists("last")) {
            // command throws AssertionError while the button is absent; that is not a
            // RuntimeException, so waitFor would not swallow it, and it is caught here instead.
            waitFor("help", () -> { // showHelp sets helpForm before it adds the commands
                try { return command(m.helpForm, "Принять") != null; } catch (AssertionError e) { return false; }
            });
            press(m.helpForm, "Принять");
            screen("Найти");
            m.cityField.setValue("Кременчуг");
            press(m.findScreen, "Поиск");
            screen("Результаты поиска");
            pick(m.searchResults, "Кременчуг,Полтавская область");
            waitFor("the forecast", () -> current() == m.weatherForm && m.weatherAnimation != null);
        }
        // An earlier test may have left another screen showing.
        if (current() != m.weatherForm) Navigator.showScreen(m.weatherForm);
        return m;
    }

    static void waitFor(String what, Cond c) throws Exception {
        // Polls every 100 ms for up to 30 seconds, then fails with the description.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try {
                // A RuntimeException, such as a screen or field read while still null, counts as
                // not yet and the polling goes on.
                if (c.ok()) return;
            } catch (RuntimeException e) {
            }
        }
        fail("timed out waiting for " + what);
    }

    static Object get(Object o, String name) throws Exception {
        // Searches the class and then its superclasses; a Class argument means a static field,
        // read with a null target.
        for (Class k = o instanceof Class ? (Class) o : o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object current() throws Exception {
        return get(Navigator.class, "current");
    }

    /** Waits until the program shows a screen (MenuCanvas or Alert) with this title; returns it. */
    static Object screen(String title) throws Exception {
        waitFor("screen " + title, () -> title.equals(titleOf(current())));
        return current();
    }

    static String titleOf(Object d) {
        // MenuCanvas is checked first because it supplies its own getTitle; anything neither
        // MenuCanvas nor Displayable has no title.
        return d instanceof MenuCanvas ? ((MenuCanvas) d).getTitle() : d instanceof Displayable ? ((Displayable) d).getTitle() : null;
    }

    /** Waits for a dialog (Alert) whose text holds the given words; returns its text. */
    static String dialog(String words) throws Exception {
        waitFor("a dialog saying " + words, () -> current() instanceof Alert && ((Alert) current()).getString().indexOf(words) >= 0);
        return ((Alert) current()).getString();
    }

    static Command2 command(MenuCanvas s, String label) throws Exception {
        Field f = MenuCanvas.class.getDeclaredField("items");
        f.setAccessible(true);
        Object[] items = (Object[]) f.get(s);
        // Labels match after trimming surrounding spaces; a null items array falls through to the
        // AssertionError.
        for (int i = 0; items != null && i < items.length; i++) {
            if (((Command2) items[i]).getLabel().trim().equals(label)) return (Command2) items[i];
        }
        throw new AssertionError("no command " + label + " on " + s.getTitle());
    }

    /** Chooses a command of a screen, as the soft keys would. */
    static void press(MenuCanvas s, String label) throws Exception {
        app().onCommand(command(s, label), s);
    }

    /** Moves the list's cursor to the item and presses OK. */
    static void pick(ChoiceList l, String item) throws Exception {
        String[] all = items(l);
        for (int i = 0; i < all.length; i++) {
            if (all[i].equals(item)) {
                // Moves the focus directly through the private field, then sends the OK command
                // through main.onCommand as the key would.
                Field f = ChoiceList.class.getDeclaredField("focusIndex");
                f.setAccessible(true);
                f.setInt(l, i);
                app().onCommand(ChoiceList.okCommand, l);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + l.getTitle());
    }

    static String[] items(ChoiceList l) {
        int n = 0;
        while (l.getString(n) != null) n++;
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = l.getString(i);
        return r;
    }

    /** The text a form shows: its items' values, a line each. */
    static String text(FormScreen f) throws Exception {
        Object[] items = (Object[]) get(f, "items");
        StringBuffer b = new StringBuffer();
        for (int i = 0; items != null && i < items.length; i++) {
            // Each FormItem's value followed by a newline; values often end in a space, which is
            // why expected texts contain " \n".
            b.append(((FormItem) items[i]).value).append('\n');
        }
        return b.toString();
    }
}
