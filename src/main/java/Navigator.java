/*
 * Holds display-wide static state shared by all screens: the Display, colour theme, icons, loading
 * canvas, key codes, and the current and previous displayables. init must run first, because the
 * other methods use fields it fills. Each show method stops the loading canvas, records the
 * outgoing screen as previous (with Alerts mostly excluded) and switches the Display. showWait and
 * hideWait place the loading canvas over the current screen and restore it. snapshot renders a
 * canvas into a dimmed image for dialog backgrounds, and vibrate plays a text pattern.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Manages LCDUI display switching, theming, overlays, and shared UI resources.
 * Centralizes screen transitions, key handling, and visual effects.
 */
public final class Navigator {

    /**
     * Assigned by init; until then the show methods cannot switch screens.
     */
    public static Display display;

    /**
     * Created in init; every show method stops it first if it is running.
     */
    public static LoadingCanvas alertCanvas;
    private static ColorTheme theme;
    /**
     * Set to null when any icon fails to load, so callers indexing it get nothing on failure.
     */
    private static Image[] keyIcons;

    private static Displayable previous;
    /**
     * previous is not overwritten while current is an Alert, so going back skips alerts.
     */
    private static Displayable current;

    private static volatile boolean touchKeypadShown = false;
    /**
     * Gates the digit keys that FileBrowser treats as arrows.
     */
    private static boolean keypadFlag = false;
    private static boolean initialized = false;

    /**
     * Filled once with a translucent colour and reused by every overlaid snapshot.
     */
    private static int[] overlayPixels;
    public static SlideTransition transition = null;
    private static BaseScreen background = null;

    public static int slideForward = 0;
    public static int slideBack = 1;

    // Keypad symbol images and input mapping
    public static Image[][] keypadImages = null;
    /**
     * Standard MIDP game-key codes; init may replace them after probing for platform classes.
     */
    public static int keyLeftSoft = -6;
    public static int keyRightSoft = -7;
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;

    /* Initializes the navigator and resources. 
     Subsequent calls are ignored. **/
    public static void init(MIDlet midlet) {
        if (initialized) {
            return;
        }
        // The flag is set before any check, so every later call returns at once.
        initialized = true;

        if (midlet == null) {
            throw new IllegalArgumentException();
        }

        display = Display.getDisplay(midlet);
        theme = new ColorTheme();

        // Load shared icons
        try {
            // Any failing image discards the whole set.
            keyIcons = new Image[6];
            keyIcons[0] = Image.createImage("/com/gui/res/mn.png");
            keyIcons[1] = Image.createImage("/com/gui/res/my.png");
            keyIcons[2] = Image.createImage("/com/gui/res/en.png");
            keyIcons[3] = Image.createImage("/com/gui/res/ey.png");
            keyIcons[4] = Image.createImage("/com/gui/res/cl.png");
            keyIcons[5] = Image.createImage("/com/gui/res/op.png");
        } catch (Exception e) {
            keyIcons = null;
        }

        // Prepare loading/alert canvas
        alertCanvas = new LoadingCanvas();
        // Touch-capable devices start with the on-screen keypad shown.
        Navigator.touchKeypadShown = alertCanvas.hasPointerEvents();

        System.out.println("default keyboard " + Navigator.touchKeypadShown);

        // Load on-screen keypad images for touch devices
        if (Navigator.touchKeypadShown && Navigator.keypadImages == null) {
            try {
                Navigator.keypadImages = new Image[][]{
                    {Image.createImage("/com/gui/key/1.png"), Image.createImage("/com/gui/key/2.png"), Image.createImage("/com/gui/key/3.png")},
                    {Image.createImage("/com/gui/key/4.png"), Image.createImage("/com/gui/key/5.png"), Image.createImage("/com/gui/key/6.png")},
                    {Image.createImage("/com/gui/key/7.png"), Image.createImage("/com/gui/key/8.png"), Image.createImage("/com/gui/key/9.png")},
                    {null, Image.createImage("/com/gui/key/0.png"), null}
                };
            } catch (Throwable e) {
            }
        }

        // Detect key codes for different platforms
        try {
            // The first class that loads decides the key codes; if none loads, the defaults stay.
            Class.forName("com.motorola.io.file.FileConnection");
            Navigator.keyLeftSoft = 21;
            Navigator.keyRightSoft = 22;
            Navigator.keyUp = 1;
            Navigator.keyDown = 6;
            Navigator.keyLeft = 2;
            Navigator.keyRight = 5;
            Navigator.keyFire = 20;
        } catch (Throwable e) {
            try {
                Class.forName("com.motorola.io.FileConnection");
                Navigator.keyLeftSoft = -21;
                Navigator.keyRightSoft = -22;
                Navigator.keyUp = -1;
                Navigator.keyDown = -6;
                Navigator.keyLeft = -2;
                Navigator.keyRight = -5;
                Navigator.keyFire = -20;
            } catch (Throwable e2) {
                try {
                    Class.forName("com.siemens.mp.io.file.FileConnection");
                    Navigator.keyLeftSoft = -1;
                    Navigator.keyRightSoft = -4;
                    Navigator.keyUp = -59;
                    Navigator.keyDown = -60;
                    Navigator.keyLeft = -61;
                    Navigator.keyRight = -62;
                    Navigator.keyFire = -26;
                } catch (Throwable e3) {
                    try {
                        // The standard FileConnection class resets the codes to the same defaults
                        // as the field initialisers.
                        Class.forName("javax.microedition.io.file.FileConnection");
                        Navigator.keyLeftSoft = -6;
                        Navigator.keyRightSoft = -7;
                        Navigator.keyUp = -1;
                        Navigator.keyDown = -2;
                        Navigator.keyLeft = -3;
                        Navigator.keyRight = -4;
                        Navigator.keyFire = -5;
                    } catch (Throwable e4) {
                    }
                }
            }
        }
    }

    public static void addAlertText(String msg) {
        alertCanvas.setMessage(msg);
    }

    public static void showWait() {
        // The wait screen appears only over a MenuCanvas.
        if (current instanceof MenuCanvas) {
            Navigator.display.setCurrent(Navigator.alertCanvas);
            alertCanvas.startLoading();
        }
    }

    public static void hideWait() {
        // Restores the screen recorded as current whether or not showWait changed anything.
        Navigator.display.setCurrent(Navigator.current);
        alertCanvas.stopLoading();
    }

    public static ColorTheme getTheme() {
        return theme;
    }

    public static void applyTheme(String config) {
        theme.loadColors(config);
    }

    public static void applyThemeOption(int mode) {
        theme.setTheme(mode);
    }

    public static void showScreen(Displayable d) {
        if (Navigator.alertCanvas.running) {
            Navigator.alertCanvas.stopLoading();
        }
        // Re-showing the same screen leaves previous untouched.
        if (!(Navigator.current instanceof Alert) && Navigator.current != d) Navigator.previous = Navigator.current;
        Navigator.current = d;

        try {
            if (d instanceof MenuCanvas) {
                // showCanvas repeats the bookkeeping, but current is already d, so previous is not
                // changed again; any exception is ignored and the screen is still set.
                showCanvas((MenuCanvas) d);
            }
        } catch (Exception e) {
        }

        Navigator.display.setCurrent(d);
    }

    public static void showScreenWithSlide(MenuCanvas c, int dir) {
        if (Navigator.alertCanvas.running) {
            Navigator.alertCanvas.stopLoading();
        }
        boolean flag = false;

        // Slides only between canvases while DarkTheme is enabled; otherwise the switch is
        // immediate.
        if (Navigator.display.getCurrent() instanceof MenuCanvas) {
            flag = true;
        }

        // Without a same-screen check, showing the current canvas again makes previous point at
        // itself.
        if (!(Navigator.current instanceof Alert)) Navigator.previous = Navigator.current;
        Navigator.current = c;

        if (flag && DarkTheme.isEnabled()) {
            Navigator.transition = null;
            Navigator.transition = new SlideTransition(c, dir);
            Navigator.display.setCurrent(Navigator.transition);
        } else {
            Navigator.display.setCurrent(c);
        }
    }

    public static void showCanvas(MenuCanvas c) {
        if (Navigator.alertCanvas.running) {
            Navigator.alertCanvas.stopLoading();
        }
        if (!(Navigator.current instanceof Alert) && Navigator.current != c) Navigator.previous = Navigator.current;
        Navigator.current = c;
        Navigator.display.setCurrent(c);
    }

    public static void showTransition(ScrollDialog dialog, MenuCanvas canvas) {
        if (Navigator.alertCanvas.running) {
            Navigator.alertCanvas.stopLoading();
        }
        // Unlike the other show methods, previous is always overwritten, even from an Alert.
        Navigator.previous = Navigator.current;
        Navigator.current = dialog;

        canvas.repaint();
        // The canvas is drawn into a dimmed image through drawFrame, which becomes the dialog's
        // background.
        dialog.setBackgroundAndNext(Navigator.snapshot(canvas, true), canvas);
        Navigator.display.setCurrent(dialog);
    }

    public static Displayable getCurrentDisplayable() {
        return Navigator.display.getCurrent();
    }

    public static Displayable getPreviousDisplayable() {
        return Navigator.previous;
    }

    static Image[] getKeyIcons() {
        return keyIcons;
    }

    public static void setBackground(BaseScreen n) {
        Navigator.background = n;
    }

    public static BaseScreen getBackground() {
        return Navigator.background;
    }

    public static void setTouchKeypadShown(boolean touchKeypadShown) {
        Navigator.touchKeypadShown = touchKeypadShown;
        System.out.println("set keyboard " + Navigator.touchKeypadShown);
    }

    public static boolean isTouchKeypadShown() {
        return Navigator.touchKeypadShown;
    }

    public static void enableKeypad(boolean b) {
        Navigator.keypadFlag = b;
    }

    public static boolean isKeypadEnabled() {
        return Navigator.keypadFlag;
    }

    /**
     * Captures a snapshot of the given screen, optionally adding a dark overlay
     * for transitions.
     */
    public static Image snapshot(MenuCanvas c, boolean overlay) {
        Image snap = Image.createImage(c.getWidth(), c.getHeight());
        if (c != null) {
            Graphics g = snap.getGraphics();
            c.drawFrame(g);

            if (overlay) {
                // Create dark overlay if first time
                if (Navigator.overlayPixels == null) {
                    FormScreen dummyForm = new FormScreen("");
                    // Sized from a FormScreen's area; 0x9F000000 is black with alpha 0x9F of 0xFF,
                    // about 62% opaque.
                    Navigator.overlayPixels = new int[dummyForm.getWidth() * dummyForm.getHeight()];
                    int len = Navigator.overlayPixels.length;
                    for (int i = 0; i < len; i++) {
                        Navigator.overlayPixels[i] = 0x9F000000;
                    }
                }

                // Apply alpha overlay on snapshot
                g.drawRGB(Navigator.overlayPixels, 0,
                        c.getWidth(), 0, 0,
                        c.getWidth(), c.getHeight(), true);
            }
        }
        return snap;
    }

    /* Executes a vibration pattern. Format example: "500v100p500v" (vibrate for
     500 ms, pause for 100 ms, vibrate for 500 ms).*/
    public static void vibrate(String pattern) {
        // Null or empty patterns do nothing.
        if (pattern == null || pattern.equals("")) {
            return;
        }

        try {
            int index = 0;
            while (true) {
                // Find next vibrate operation ('v')
                int v = pattern.indexOf('v', index);
                // Stops when no 'v' remains or the pattern starts with 'v' and so has no duration.
                if (v == -1 || v == 0) {
                    break;
                }

                // Execute vibration duration
                int duration = Integer.parseInt(pattern.substring(index, v));
                Navigator.display.vibrate(duration);
                index = v + 1;

                // Find optional pause duration ('p')
                int p = pattern.indexOf('p', index);
                if (p != -1) {
                    // Continuing the example, p is 7, so the pause is 100 and the next index is 8;
                    // the final "500" vibrates, and no 'p' follows. A number that fails to parse
                    // ends the pattern silently.
                    long pause = Integer.parseInt(pattern.substring(index, p));
                    Thread.sleep(duration + pause); // vibrate returns at once: the pause starts when it ends
                    index = p + 1;
                }
            }
        } catch (Exception e) {
        }
    }
}
