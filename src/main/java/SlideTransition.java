/*
 * Animates a sideways slide from one MenuCanvas to another. The constructor puts snapshots of both
 * screens side by side in an image twice the screen width, in an order set by direction, and
 * starts a thread. run shifts offsetX by 5 pixels every frameDelay ms until a full screen width
 * has passed, then shows the next displayable and clears Navigator.transition. If either screen is
 * not a MenuCanvas, no image or thread is made and paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideTransition extends Canvas implements Runnable {
    private int screenWidth;
    private int screenHeight;
    private int offsetX = 0;
    private Displayable nextDisplay;
    private Image transitionImage;
    private Image fallbackImage = null;
    private boolean useTransition = false;
    private int direction = 0;
    private long frameDelay;
    private boolean firstPaint = true;
    private static long lastTickTime = 0L;
    /**
     * These counters are static, so they are shared by all instances.
     */
    private static long elapsedMillis = 0L;
    private static int frameCount = 0;
    private static int fps = 0;

    public SlideTransition(Displayable nextDisplayable, int direction) {
        this.direction = direction;
        if (nextDisplayable instanceof MenuCanvas && Navigator.getCurrentDisplayable() instanceof MenuCanvas) {
            this.useTransition = true;
        }

        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        if (this.useTransition) {
            Image currentImage = Navigator.snapshot((MenuCanvas)Navigator.getCurrentDisplayable(), false);
            Image nextImage = Navigator.snapshot((MenuCanvas)nextDisplayable, false);
            Image image = null;
            // Direction 0 puts the current screen on the left and the next on the right, so the
            // image moves left. Direction 1 puts the next screen on the left, so the image moves
            // right from -screenWidth.
            if (this.direction == 0) {
                image = Image.createImage(this.screenWidth << 1, this.screenHeight);
                Graphics gr = image.getGraphics();
                gr.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                gr.drawImage(nextImage, this.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.direction == 1) {
                image = Image.createImage(this.screenWidth << 1, this.screenHeight);
                Graphics gr = image.getGraphics();
                gr.drawImage(nextImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                gr.drawImage(currentImage, this.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
            }

            this.transitionImage = image;

            for(int i = 0; i < 4; ++i) {
                tickFrameRate();
                this.repaint();
            }

            this.frameDelay = 10L; // ms a 5-pixel step: tickFrameRate above counts its own calls, not frames
            this.nextDisplay = nextDisplayable;
            Thread thread = new Thread(this);
            thread.start();
        }

    }

    public final void paint(Graphics g) {
        if (this.firstPaint) {
            this.setFullScreenMode(true);
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
            this.firstPaint = false;
        }

        // offsetX moves the double-width image under the screen, so the visible part travels
        // between the two snapshots. 16 | 4 is TOP | LEFT.
        if (this.transitionImage != null) {
            g.drawImage(this.transitionImage, this.offsetX, 0, 16 | 4);
        }

    }

    public final void run() {
        if (this.direction == 1) {
            this.offsetX = -this.screenWidth;

            // Counts up from -screenWidth to 0 in steps of 5. For example, a width of 240 gives 49
            // paints, from -240 to 0.
            while (this.offsetX <= 0) {
                this.repaint();

                try {
                    Thread.sleep(this.frameDelay);
                } catch (Exception e) {
                }

                this.offsetX += 5;
            }
        } else if (this.direction == 0) {
            this.offsetX = 0;

            // Counts down from 0 to -screenWidth in steps of 5, which is 49 paints for a width of
            // 240.
            while (this.offsetX >= -this.screenWidth) {
                this.repaint();

                try {
                    Thread.sleep(this.frameDelay);
                } catch (Exception e) {
                }

                this.offsetX -= 5;
            }
        }

        // The switch to the next screen happens only after the whole slide has played.
        Navigator.showScreen(this.nextDisplay);
        Navigator.transition = null;
    }

    /**
     * Counts calls in one-second windows like the loading screen's counter, but keeps totals of
     * its own.
     */
    private static int tickFrameRate() {
        long t = System.currentTimeMillis();
        long delta = t - lastTickTime;
        lastTickTime = t;
        elapsedMillis += delta;
        ++frameCount;
        if (elapsedMillis >= 1000L) {
            elapsedMillis = 0L;
            fps = frameCount;
            frameCount = 0;
        }

        return fps;
    }
}
