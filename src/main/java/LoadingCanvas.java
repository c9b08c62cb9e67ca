/*
 * A full-screen busy screen. startLoading takes a snapshot of the current menu as a backdrop,
 * shows the touch keypad and starts a thread that repaints every frameDelay ms while running is
 * true. Each paint draws the backdrop, a turning ring that fades from black to ringColor, the
 * message and skip hint on gradient bands, and the keypad grid when it is shown. Touches and drags
 * are turned into key codes through pressKey, and keyPressed reacts only to '0', which ends the
 * loop and returns to the previous screen. stopLoading restores the keypad visibility that
 * startLoading saved.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas implements Runnable {
    private Thread thread;
    public String message;
    private Image backgroundImage;
    /**
     * Loop flag for run. Clearing it ends the repaint thread once its current sleep is over.
     */
    boolean running;
    private int progress;
    private int ringColor;
    private long frameDelay;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Key codes for the 3x4 touch grid in row-major order: the digits '1' to '9' (49 to 57), the
     * left soft key, '0' and the right soft key.
     */
    private int[] keyCodes;
    private int pointerStartX;
    private int pointerStartY;
    private int dragCount;
    private int deltaX;
    private int deltaY;
    private int dragThreshold;
    private int lastKey;
    private boolean keyHeld;
    private int screenWidth;
    private int screenHeight;
    private int cellWidth;
    private int cellHeight;
    private Image tileImage;
    private boolean savedTouchKeypadShown;
    /**
     * These frame-rate counters are static, so all instances share one measuring window.
     */
    private static long lastTickTime = 0L;
    private static long elapsedMillis = 0L;
    private static int frameCount = 0;
    private static int fps = 0;
    /**
     * Start angle of the ring in degrees. Painting advances it, so the ring turns from frame to
     * frame.
     */
    private int angle;
    private int messageWidth;
    private String hint;
    private boolean firstPaint;

    public LoadingCanvas() {
        Font.getFont(0, 1, 8);
        this.message = "Please wait...";
        this.running = false;
        this.progress = 0;
        this.ringColor = 16777215;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.tileImage = null;
        this.savedTouchKeypadShown = false;
        this.angle = 0;
        // The extra 2 pixels widen the measured message. The value is only used to place the text
        // bands in paint.
        this.messageWidth = Navigator.getTheme().getDefaultFont().stringWidth(this.message) + 2;
        this.hint = "Press '" + "0" + "' for skip";
        this.firstPaint = true;
        this.setFullScreenMode(true);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();

        // Four calls prime the shared counter. repaint only requests a paint, so nothing is drawn
        // while the constructor runs.
        for(int i = 0; i < 4; ++i) {
            tickFps();
            this.repaint();
        }

        // fps is at least 1 once tickFps has run, so frameDelay is at least 10 ms. On the first
        // instance, the first call sees lastTickTime at 0, so the elapsed total passes 1000 at
        // once and fps becomes 1. The remaining calls fall within the same second, so frameDelay
        // is 10.
        this.frameDelay = tickFps() * 10L;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // The keypad grid has 3 columns and 4 rows. For example, a 240x320 screen gives 80x80
        // cells.
        this.cellWidth = this.screenWidth / 3;
        this.cellHeight = this.screenHeight / 4;
        this.keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, Navigator.keyLeftSoft, '0', Navigator.keyRightSoft};
    }

    public final void setMessage(String value) {
        // Null or empty text is ignored, so the previous message stays.
        if (value != null && !value.equals("")) {
            this.message = value;
        }

    }

    public final void startLoading() {
        // Saves the keypad visibility so that stopLoading can put it back.
        this.savedTouchKeypadShown = Navigator.isTouchKeypadShown();
        Navigator.setTouchKeypadShown(true);
        // Clearing running and then waiting up to two frame delays gives a thread from an earlier
        // start time to leave its loop before a new one is made. frameDelay is never 0 here, so
        // the wait always has a timeout.
        this.running = false;

        try {
            synchronized (this) {
                this.wait(this.frameDelay << 1);
            }
        } catch (Exception e) {
        }

        this.thread = null;
        // A backdrop and repaint thread are set up only when a MenuCanvas is current. Otherwise
        // running stays false and nothing drives the animation.
        if (Navigator.getCurrentDisplayable() instanceof MenuCanvas) {
            this.backgroundImage = Navigator.snapshot((MenuCanvas)Navigator.getCurrentDisplayable(), true);
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public final void run() {
        // running is read again before each repaint because another thread, in stopLoading or
        // keyPressed, may clear it at any time.
        while(this.running) {
            if (this.running) {
                this.repaint();
            }

            try {
                Thread.sleep(this.frameDelay);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Counts calls and returns the call count of the last completed one-second window. Once the
     * summed gaps between calls reach 1000 ms, fps takes that count and both totals start again.
     */
    private static int tickFps() {
        long t1 = System.currentTimeMillis();
        long delta = t1 - lastTickTime;
        lastTickTime = t1;
        elapsedMillis += delta;
        ++frameCount;
        if (elapsedMillis >= 1000L) {
            elapsedMillis = 0L;
            fps = frameCount;
            frameCount = 0;
        }

        return fps;
    }

    public final void stopLoading() {
        // Puts back the keypad state saved by startLoading. Clearing running stops the repaint
        // loop after its next sleep.
        Navigator.setTouchKeypadShown(this.savedTouchKeypadShown);
        this.running = false;
        this.thread = null;
    }

    public final void paint(Graphics g) {
        // The first paint re-enters full-screen mode and reads the size again, so that all later
        // drawing uses the dimensions the shown canvas really has.
        if (this.firstPaint) {
            this.setFullScreenMode(true);
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();
            this.firstPaint = false;
        }

        g.setFont(Navigator.getTheme().getDefaultFont());
        g.setColor(0);
        // Clears to black and then draws the snapshot at the top-left (16 | 4 is TOP | LEFT).
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, 16 | 4);
        }

        try {
            // The loop draws 36 arcs of 15 degrees, one every 10 degrees, inside a circle half the
            // width across at a quarter of the width and height. The weight for i = 0 is 360,
            // which is pure black, and for i = 350 it is 360*9/359 = 9, which is almost the ring
            // colour.
            for(int i = 0; i < 360; i += 10) {
                // each segment mixes black with the ring color, fading along the circle
                int weight = 360 * (359 - i) / 359;
                int baseColor = 0;
                g.setColor(((baseColor >> 16 & 255) * weight + (this.ringColor >> 16 & 255) * (360 - weight)) / 360 << 16
                        | ((baseColor >> 8 & 255) * weight + (this.ringColor >> 8 & 255) * (360 - weight)) / 360 << 8
                        | ((baseColor & 255) * weight + (this.ringColor & 255) * (360 - weight)) / 360);
                g.fillArc(this.canvasWidth / 4, this.canvasHeight / 4, this.canvasWidth / 2, this.canvasWidth / 2, this.angle + i, 15);
                // angle grows by one per arc, so 36 degrees per paint, and wraps back to 0 after
                // 360.
                ++this.angle;
                if (this.angle > 360) {
                    this.angle = 0;
                }
            }
        } catch (Exception e) {
        }

        // The two bands sit at three quarters of the height and two font heights below that. Each
        // holds centred outlined text (16 | 1 is TOP | HCENTER): first the message, then the hint.
        Navigator.getTheme().drawGradientRect(g, this.canvasWidth / this.messageWidth / 2, this.canvasHeight * 3 / 4, this.canvasWidth - this.canvasWidth / this.messageWidth / 2, Navigator.getTheme().getDefaultFont().getHeight() + 2, true, 0, this.ringColor);
        DarkTheme.drawOutlinedString(g, this.message, this.canvasWidth / 2, this.canvasHeight * 3 / 4, 16 | 1);
        Navigator.getTheme().drawGradientRect(g, this.canvasWidth / this.messageWidth / 2, this.canvasHeight * 3 / 4 + (Navigator.getTheme().getDefaultFont().getHeight() << 1), this.canvasWidth - this.canvasWidth / this.messageWidth / 2, Navigator.getTheme().getDefaultFont().getHeight() + 2, true, 0, this.ringColor);
        DarkTheme.drawOutlinedString(g, this.hint, this.canvasWidth / 2, this.canvasHeight * 3 / 4 + (Navigator.getTheme().getDefaultFont().getHeight() << 1), 16 | 1);
        // The keypad overlay draws the grid lines and centres each keypadImages tile in its cell.
        // Anchor 3 is HCENTER | VCENTER.
        if (Navigator.isTouchKeypadShown()) {
            g.setColor(Navigator.getTheme().frameRgb);
            g.drawLine(0, this.screenHeight - 1, this.screenWidth, this.screenHeight - 1);
            g.drawLine(this.screenWidth - 1, 0, this.screenWidth - 1, this.screenHeight);

            int j;
            for(j = 0; j < 3; ++j) {
                g.drawLine(j * this.cellWidth, 0, j * this.cellWidth, this.screenHeight);
            }

            for(j = 0; j < 4; ++j) {
                g.drawLine(0, j * this.cellHeight, this.screenWidth, j * this.cellHeight);
            }

            int cellX;
            int cellY;
            for(cellX = 0; cellX < 3; ++cellX) {
                for(cellY = 0; cellY < 4; ++cellY) {
                    if (Navigator.keypadImages != null) {
                        this.tileImage = Navigator.keypadImages[cellY][cellX];
                    }

                    if (this.tileImage != null) {
                        g.drawImage(this.tileImage, cellX * this.cellWidth + this.cellWidth / 2, cellY * this.cellHeight + this.cellHeight / 2, 3);
                    }
                }
            }
        }

    }

    /**
     * Sends a made-up press to keyPressed and records it as the last key, marked as held.
     */
    private void pressKey(int keyCode) {
        int lastKey = this.lastKey;
        boolean keyHeld = this.keyHeld;
        this.keyPressed(keyCode);
        this.lastKey = keyCode;
        this.keyHeld = true;
    }

    /**
     * The row comes from quarters of the height and the column from thirds of the width. For
     * example, on 240x320 a tap at (200, 200) lies in row 3 (160 to 239) and column 3 (160 and
     * up), which gives keyCodes[8], the key '9'.
     */
    protected final void pointerPressed(int x, int y) {
        this.pointerStartX = x;
        this.pointerStartY = y;
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        if (y < screenHeight / 4) {
            if (x < screenWidth / 3) {
                this.pressKey(this.keyCodes[0]);
            } else if (x < screenWidth / 3 << 1) {
                this.pressKey(this.keyCodes[1]);
            } else {
                this.pressKey(this.keyCodes[2]);
            }
        } else if (y < screenHeight / 4 << 1) {
            if (x < screenWidth / 3) {
                this.pressKey(this.keyCodes[3]);
            } else if (x < screenWidth / 3 << 1) {
                this.pressKey(this.keyCodes[4]);
            } else {
                this.pressKey(this.keyCodes[5]);
            }
        } else if (y < screenHeight / 4 * 3) {
            if (x < screenWidth / 3) {
                this.pressKey(this.keyCodes[6]);
            } else if (x < screenWidth / 3 << 1) {
                this.pressKey(this.keyCodes[7]);
            } else {
                this.pressKey(this.keyCodes[8]);
            }
        } else if (x < screenWidth / 3) {
            this.pressKey(this.keyCodes[9]);
        } else if (x < screenWidth / 3 << 1) {
            this.pressKey(this.keyCodes[10]);
        } else {
            this.pressKey(this.keyCodes[11]);
        }

    }

    private static int absValue(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    /**
     * Turns a drag into a direction key, measured from the anchor point last stored.
     */
    protected final void pointerDragged(int x, int y) {
        this.deltaX = absValue(this.pointerStartX - x);
        this.deltaY = absValue(this.pointerStartY - y);
        this.dragThreshold = this.getWidth() / 10;
        // A drag is diagonal when the x and y distances differ by at most 7 and their mean passes
        // half the threshold. For example, on a 240-wide screen the threshold is 24, so the mean
        // must pass 12. A drag from (100, 100) to (80, 80) gives 20 and 20, so it is up-left and
        // produces keyCodes[0].
        if (absValue(this.deltaX - this.deltaY) <= 7 & (this.deltaX + this.deltaY) / 2 > this.dragThreshold - this.dragThreshold / 2) {
            if (this.pointerStartX > x & this.pointerStartY > y) {
                this.pressKey(this.keyCodes[0]);
            } else if (this.pointerStartX < x & this.pointerStartY > y) {
                this.pressKey(this.keyCodes[2]);
            } else if (this.pointerStartX > x & this.pointerStartY < y) {
                this.pressKey(this.keyCodes[6]);
            } else if (this.pointerStartX < x & this.pointerStartY < y) {
                this.pressKey(this.keyCodes[8]);
            }

            // The anchor moves to the current point after each emitted key, so one long drag can
            // emit the same key several times.
            this.pointerStartX = x;
            this.pointerStartY = y;
            this.dragCount = 0;
        } else {
            // A mostly horizontal move past the threshold, with at most half the threshold
            // vertically, gives keyCodes[3] to the left or keyCodes[5] to the right. A mostly
            // vertical move gives keyCodes[1] going up or keyCodes[7] going down.
            if (this.deltaX > this.deltaY & this.deltaX > this.dragThreshold & this.deltaY <= this.dragThreshold / 2) {
                if (this.pointerStartX > x) {
                    this.pressKey(this.keyCodes[3]);
                } else if (this.pointerStartX < x) {
                    this.pressKey(this.keyCodes[5]);
                }

                this.pointerStartX = x;
                this.pointerStartY = y;
                this.dragCount = 0;
            }

            if (this.deltaX < this.deltaY & this.deltaY > this.dragThreshold & this.deltaX <= this.dragThreshold / 2) {
                if (this.pointerStartY > y) {
                    this.pressKey(this.keyCodes[1]);
                } else if (this.pointerStartY < y) {
                    this.pressKey(this.keyCodes[7]);
                }

                this.pointerStartX = x;
                this.pointerStartY = y;
                this.dragCount = 0;
            }

        }
    }

    protected final void pointerReleased(int x, int y) {
        this.getWidth();
        int screenHeight = this.getHeight();
        if (this.lastKey != 0) {
            boolean held = this.keyHeld;
        }

        if (y < screenHeight / 7 * 6) {
            this.deltaX = this.pointerStartX - x;
            this.deltaY = this.pointerStartY - y;
            int dx = this.deltaX;
            int dy = this.deltaY;
        }

    }

    public final void keyPressed(int keyCode) {
        // Key code 48 is '0'. It stops the repaint loop and returns to the previous screen. Every
        // other key, including those made from touches, has no effect.
        if (keyCode == 48) {
            this.running = false;
            this.thread = null;
            Navigator.showScreen(Navigator.getPreviousDisplayable());
        }

    }
}
