/*
 * Full-screen colour picker: a colour image scaled to the canvas is shown with a cursor, and the
 * colour under the cursor's centre becomes owner.color each time the cursor moves. Keys, taps on a
 * 3x4 grid and drags all end up in keyPressed, which moves the cursor one pixel, clamps it,
 * samples hsvPixels and repaints. While a key is held, keyRepeated sets repeatKey, and the run
 * thread started by start() applies five-pixel steps every 50 ms until running turns false.
 * Confirming writes the colour into the owner's current slot, advances the slot and shows the
 * owner's displayable again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorPickerCanvas extends Canvas implements Runnable
{

    private Image hsvImage = null;
    private Image cursorImage = null;
    /**
     * cursorX and cursorY are the top-left corner where cursorImage is drawn; the sampled pixel is
     * the image's centre, half its width and height further on.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    private ColorState owner = null;
    /**
     * Holds the scaled image's ARGB pixels row by row, read once in the constructor so each cursor
     * move is an array lookup rather than a getRGB call.
     */
    private int[] hsvPixels;
    /**
     * The key each touch cell sends, in row-major order of the 3x4 grid: digits 1 to 9, then left
     * soft key, 0, right soft key.
     */
    private int[] keyCodes;
    /**
     * lastX and lastY are the anchor point for drags; they are reset each time a drag fires a
     * step, so a long drag gives one step per threshold distance.
     */
    private int lastX, lastY, moved, dragX, dragY, dragThreshold, lastKey;
    private boolean keyHeld;
    /**
     * Read by the run loop and cleared by keyPressed on leaving; it is not private, so code in the
     * same package can also stop the loop.
     */
    boolean running = true;
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private Image cellImage = null;
    /**
     * The key being held, or 0 when none; written by the event thread and read by the run thread.
     */
    private int repeatKey = 0;

    public ColorPickerCanvas(ColorState owner)
    {
        this.owner = owner;
        running = true;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The canvas is split into 3 columns and 4 rows for the touch keypad; on a 240x320 screen
        // each cell is 80x80.
        cellWidth = canvasWidth / 3;
        cellHeight = canvasHeight / 4;
        keyCodes = new int[]
        {
            Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
            Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            Navigator.keyLeftSoft, Canvas.KEY_NUM0, Navigator.keyRightSoft
        };
        try
        {

            cursorImage = Image.createImage("/com/gui/res/cursor.png");
            hsvImage = Image.createImage("/com/gui/res/hsv.png");
            // The pixel lookup later uses getWidth() as the row length, so it relies on this
            // scaled image being exactly as wide as the canvas.
            hsvImage = Geo.scale(hsvImage, getWidth(), getHeight());
        }
        catch (Throwable e)
        {
        }
        // Pixels are copied with the image width as scan length, so index y*width+x is pixel (x,
        // y).
        hsvPixels = new int[hsvImage.getWidth() * hsvImage.getHeight()];
        hsvImage.getRGB(hsvPixels, 0, hsvImage.getWidth(), 0, 0, hsvImage.getWidth(), hsvImage.getHeight());
        // Place the cursor image so its centre, the sampling point, starts at the middle of the
        // canvas.
        cursorX = getWidth() / 2 - cursorImage.getWidth() / 2;
        cursorY = getHeight() / 2 - cursorImage.getHeight() / 2;
    }

    public final void start()
    {
        // Starts the repeat loop in run(); it keeps going until keyPressed sets running to false.
        new Thread(this).start();
    }

    /**
     * Draws the colour image, the cursor over it, and the chosen colour's value in hex at the
     * top-left in that same colour; the keypad overlay comes last so it stays on top.
     */
    public final void paint(Graphics g)
    {
        g.drawImage(hsvImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(cursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
        g.setColor(owner.color);
        // Values taken from hsvPixels carry the alpha byte, so an opaque red prints as 0xffff0000.
        g.drawString("0x" + Integer.toHexString(owner.color), 0, 0, Graphics.TOP | Graphics.LEFT);
        if (Navigator.isTouchKeypadShown())
        {
            g.setColor(Navigator.getTheme().lineRgb);
            // The bottom and right border lines sit on the last pixel row and column, since lines
            // at canvasHeight or canvasWidth would fall off screen.
            g.drawLine(0, canvasHeight - 1, canvasWidth, canvasHeight - 1);
            g.drawLine(canvasWidth - 1, 0, canvasWidth - 1, canvasHeight);
            for (int x2 = 0; x2 < 3; x2++)
            {
                g.drawLine(x2 * cellWidth, 0, x2 * cellWidth, canvasHeight);
            }
            for (int y2 = 0; y2 < 4; y2++)
            {
                g.drawLine(0, y2 * cellHeight, canvasWidth, y2 * cellHeight);
            }

            for (int x2 = 0; x2 < 3; x2++)
            {
                for (int y2 = 0; y2 < 4; y2++)
                {
                    if (Navigator.keypadImages != null)
                    {
                        // keypadImages is indexed [row][column], the reverse of this loop's
                        // x-then-y nesting.
                        cellImage = Navigator.keypadImages[y2][x2];
                    }
                    if (cellImage != null)
                    {
                        // Each image is centred in its cell: for column 1, row 2 of 80x80 cells
                        // the centre is (120, 200).
                        g.drawImage(cellImage, x2 * cellWidth + cellWidth / 2, y2 * cellHeight + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
    }

    /**
     * Sends a synthetic key press through the same path as hardware keys and records it as the
     * last key held.
     */
    private void pressKey(int keyCode)
    {
        keyPressed(keyCode);
        lastKey = keyCode;
        keyHeld = true;
    }

    /**
     * Maps a tap to the 3x4 grid and sends that cell's key; the tap point also becomes the anchor
     * for a following drag. Boundaries are w/3 and 2*(w/3) across, h/4, 2*(h/4) and 3*(h/4) down,
     * so on 240x320 a tap at (200, 200) falls in row 3, column 3 and sends KEY_NUM9, moving the
     * cursor one pixel down-right.
     */
    protected final void pointerPressed(int x, int y)
    {
        final int _w = getWidth();
        final int _h = getHeight();
        lastX = x;
        lastY = y;
        if (y < _h / 4)
        {
            if (x < _w / 3)
            {
                pressKey(keyCodes[0]);
            }
            else if (x < (_w / 3) << 1)
            {
                pressKey(keyCodes[1]);
            }
            else
            {
                pressKey(keyCodes[2]);
            }
        }
        else if (y < (_h / 4) << 1)
        {
            if (x < _w / 3)
            {
                pressKey(keyCodes[3]);
            }
            else if (x < (_w / 3) << 1)
            {
                pressKey(keyCodes[4]);
            }
            else
            {
                pressKey(keyCodes[5]);
            }
        }
        else if (y < (_h / 4) * 3)
        {
            if (x < _w / 3)
            {
                pressKey(keyCodes[6]);
            }
            else if (x < (_w / 3) << 1)
            {
                pressKey(keyCodes[7]);
            }
            else
            {
                pressKey(keyCodes[8]);
            }
        }
        else
        {
            // Bottom row: the left cell sends the left soft key, which closes the picker, and the
            // right cell the right soft key, which keyPressed ignores.
            if (x < _w / 3)
            {
                pressKey(keyCodes[9]);
            }
            else if (x < (_w / 3) << 1)
            {
                pressKey(keyCodes[10]);
                // The middle cell sends KEY_NUM0, which does not move the cursor, and flips the
                // touch keypad overlay on or off.
                Navigator.setTouchKeypadShown(!Navigator.isTouchKeypadShown());
            }
            else
            {
                pressKey(keyCodes[11]);
            }
        }
    }

    private static int absValue(int value)
    {
        if (value < 0)
        {
            return -value;
        }
        return value;
    }

    /**
     * Turns a drag into cursor steps by comparing the distance moved since the anchor with a
     * threshold of a tenth of the canvas width; each step fires a direction key and moves the
     * anchor to the current point.
     */
    protected final void pointerDragged(int x, int y)
    {
        dragX = absValue(lastX - x);
        dragY = absValue(lastY - y);

        dragThreshold = getWidth() / 10;

        // Diagonal means the two distances differ by at most 7 and their average exceeds half the
        // threshold. With width 240 the threshold is 24: a drag of 15 left and 14 up differs by 1
        // and averages 14 > 12, so KEY_NUM1 moves the cursor up-left.
        final boolean diagonal = (absValue(dragX - dragY) <= 7) & ((dragX + dragY) / 2 > dragThreshold - (dragThreshold / 2));
        if (diagonal)
        {
            // Directions follow the keypad layout: left and up sends 1, right and up 3, left and
            // down 7, right and down 9.
            if ((lastX > x) & (lastY > y))
            {
                pressKey(keyCodes[0]);
            }
            else if ((lastX < x) & (lastY > y))
            {
                pressKey(keyCodes[2]);
            }
            else if ((lastX > x) & (lastY < y))
            {
                pressKey(keyCodes[6]);
            }
            else if ((lastX < x) & (lastY < y))
            {
                pressKey(keyCodes[8]);
            }
            lastX = x;
            lastY = y;
            moved = 0;
            // Returning here keeps the axis checks below from also firing for the same move.
            return;
        }

        // Horizontal needs dragX above the full threshold while dragY stays within half of it;
        // with threshold 24, moving 30 right and 10 down sends KEY_NUM6.
        final boolean dx = (dragX > dragY) & (dragX > dragThreshold) & (dragY <= dragThreshold / 2);
        if (dx)
        {
            if (lastX > x)
            {
                pressKey(keyCodes[3]);
            }
            else if (lastX < x)
            {
                pressKey(keyCodes[5]);
            }
            lastX = x;
            lastY = y;
            moved = 0;
        }

        // Vertical mirrors the horizontal test; both cannot pass for the same move, since this one
        // needs dragX < dragY and the other dragX > dragY.
        final boolean dy = (dragX < dragY) & (dragY > dragThreshold) & (dragX <= dragThreshold / 2);
        if (dy)
        {
            if (lastY > y)
            {
                pressKey(keyCodes[1]);
            }
            else if (lastY < y)
            {
                pressKey(keyCodes[7]);
            }
            lastX = x;
            lastY = y;
            moved = 0;
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        final int _w = getWidth();
        final int _h = getHeight();
        if (lastKey != 0)
        {
            final boolean held = keyHeld;
        }
        if (y < (_h / 7) * 6)
        {
            dragX = lastX - x;
            dragY = lastY - y;
            final int dx = dragX;
            final int dy = dragY;
        }
    }

    /**
     * Handles both real keys and keys sent by pressKey: arrow and digit keys move the cursor one
     * pixel (1, 3, 7, 9 diagonally), the left soft key leaves without saving, and fire or 5 save
     * the colour. Every path then clamps the cursor, resamples and repaints.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == Navigator.keyLeftSoft)
        {
            running = false;
            // Leaves without touching owner.colors; clearing running also ends the run loop.
            Navigator.display.setCurrent(owner.displayable);
        }
        else if (keyCode == Navigator.keyRightSoft)
        {
        }
        else if (keyCode == Navigator.keyLeft)
        {
            cursorX--;
        }
        else if (keyCode == Navigator.keyRight)
        {
            cursorX++;
        }
        else if (keyCode == Navigator.keyUp)
        {
            cursorY--;
        }
        else if (keyCode == Navigator.keyDown)
        {
            cursorY++;
        }
        else if (keyCode == Navigator.keyFire)
        {
            running = false;
            // The colour is stored before nextSlot so it lands in the slot that was current while
            // picking.
            owner.colors[owner.index] = owner.color;
            owner.nextSlot();
            Navigator.display.setCurrent(owner.displayable);
        }
        else if (keyCode == Canvas.KEY_NUM0)
        {
        }
        else if (keyCode == Canvas.KEY_NUM1)
        {
            cursorY--;
            cursorX--;
        }
        else if (keyCode == Canvas.KEY_NUM2)
        {
            cursorY--;
        }
        else if (keyCode == Canvas.KEY_NUM3)
        {
            cursorY--;
            cursorX++;
        }
        else if (keyCode == Canvas.KEY_NUM4)
        {
            cursorX--;
        }
        else if (keyCode == Canvas.KEY_NUM5)
        {
            running = false;
            owner.colors[owner.index] = owner.color;
            owner.nextSlot();

            Navigator.display.setCurrent(owner.displayable);
        }
        else if (keyCode == Canvas.KEY_NUM6)
        {
            cursorX++;
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            cursorY++;
            cursorX--;
        }
        else if (keyCode == Canvas.KEY_NUM8)
        {
            cursorY++;
        }
        else if (keyCode == Canvas.KEY_NUM9)
        {
            cursorY++;
            cursorX++;
        }
        // Clamping keeps the cursor centre inside the canvas: with width 240 and a 16-pixel
        // cursor, values from -8 to 231 stand, a larger one becomes 231 and a smaller one -7, so
        // the centre stays between 0 and 239.
        if (cursorX >= getWidth() - cursorImage.getWidth() / 2)
        {
            cursorX = getWidth() - cursorImage.getWidth() / 2 - 1;
        }

        if (cursorX < -cursorImage.getWidth() / 2)
        {
            cursorX = -cursorImage.getWidth() / 2 + 1;
        }

        if (cursorY >= getHeight() - cursorImage.getHeight() / 2)
        {
            cursorY = getHeight() - cursorImage.getHeight() / 2 - 1;
        }
        if (cursorY < -cursorImage.getHeight() / 2)
        {
            cursorY = -cursorImage.getHeight() / 2 + 1;
        }
        try
        {
            // Index of the centre pixel, row times canvas width plus column: a 16x16 cursor at
            // (112, 152) samples (120, 160), index 160*240+120 = 38520 on a 240-wide canvas. An
            // index outside the array throws and is swallowed, leaving owner.color as it was.
            int cursorPos = (cursorY + cursorImage.getHeight() / 2) * (getWidth()) + (cursorX + cursorImage.getWidth() / 2);
            owner.color = hsvPixels[cursorPos];
        }
        catch (Exception e)
        {
        }
        repaint();
    }

    /**
     * Only records the held key; the run thread does the moving, so repeat speed follows its 50 ms
     * tick rather than the platform's repeat rate.
     */
    public final void keyRepeated(int keyCode)
    {
        repeatKey = keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Releasing any key stops the repeat, even if another key is still held.
        repeatKey = 0;
    }

    /**
     * Polls repeatKey and moves the cursor five pixels per tick, about 100 pixels a second, then
     * clamps, samples and repaints the same way keyPressed does.
     */
    public final void run()
    {
        while (running)
        {
            if (repeatKey == Navigator.keyLeftSoft)
            {
                Navigator.display.setCurrent(owner.displayable);
            }
            else if (repeatKey == Navigator.keyRightSoft)
            {
            }
            else if (repeatKey == Navigator.keyLeft)
            {
                cursorX -= 5;
            }
            else if (repeatKey == Navigator.keyRight)
            {
                cursorX += 5;
            }
            else if (repeatKey == Navigator.keyUp)
            {
                cursorY -= 5;
            }
            else if (repeatKey == Navigator.keyDown)
            {
                cursorY += 5;
            }
            else if (repeatKey == Navigator.keyFire)
            {
                owner.colors[owner.index] = owner.color;
                owner.nextSlot();

                Navigator.display.setCurrent(owner.displayable);
            }
            else if (repeatKey == Canvas.KEY_NUM0)
            {
            }
            else if (repeatKey == Canvas.KEY_NUM1)
            {
                cursorY -= 5;
                cursorX -= 5;
            }
            else if (repeatKey == Canvas.KEY_NUM2)
            {
                cursorY -= 5;
            }
            else if (repeatKey == Canvas.KEY_NUM3)
            {
                cursorY -= 5;
                cursorX += 5;
            }
            else if (repeatKey == Canvas.KEY_NUM4)
            {
                cursorX -= 5;
            }
            else if (repeatKey == Canvas.KEY_NUM5)
            {
                owner.colors[owner.index] = owner.color;
                owner.nextSlot();

                Navigator.display.setCurrent(owner.displayable);
            }
            else if (repeatKey == Canvas.KEY_NUM6)
            {
                cursorX += 5;
            }
            else if (repeatKey == Canvas.KEY_NUM7)
            {
                cursorY += 5;
                cursorX -= 5;
            }
            else if (repeatKey == Canvas.KEY_NUM8)
            {
                cursorY += 5;
            }
            else if (repeatKey == Canvas.KEY_NUM9)
            {
                cursorY += 5;
                cursorX += 5;
            }
            else if (repeatKey != Canvas.KEY_POUND)
            {

            }

            if (cursorX >= getWidth() - cursorImage.getWidth() / 2)
            {
                cursorX = getWidth() - cursorImage.getWidth() / 2 - 1;
            }

            if (cursorX < -cursorImage.getWidth() / 2)
            {
                cursorX = -cursorImage.getWidth() / 2 + 1;
            }

            if (cursorY >= getHeight() - cursorImage.getHeight() / 2)
            {
                cursorY = getHeight() - cursorImage.getHeight() / 2 - 1;
            }
            if (cursorY < -cursorImage.getHeight() / 2)
            {
                cursorY = -cursorImage.getHeight() / 2 + 1;
            }
            try
            {
                int cursorPos = (cursorY + cursorImage.getHeight() / 2) * (getWidth()) + (cursorX + cursorImage.getWidth() / 2);
                owner.color = hsvPixels[cursorPos];
            }
            catch (Exception e)
            {
            }
            repaint();
            try
            {
                // The 50 ms pause sets the repeat rate and keeps the loop from spinning.
                Thread.sleep(50);
            }
            catch (Exception e)
            {
            }
        }
    }
}
