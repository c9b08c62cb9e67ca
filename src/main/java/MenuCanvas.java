/*
 * Provides an abstract full-screen canvas that draws a themed title bar and soft-key bar around a
 * body painted by subclasses, and turns key presses, taps and swipes into Command2 callbacks.
 * Commands are sorted by type: types 1 and 2 feed the left and right soft keys, which either fire
 * a single command or open a ScrollList pop-up, while types 3 to 19 bind to navigation, digit,
 * star and hash keys. Touches map onto a 3 by 4 grid of key codes and go through keyPressed, so
 * touch and keypad share one path. A RefreshThread started in showNotify calls refresh once a
 * second until hideNotify clears running.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Subclasses supply paintBody and the key, metrics and show hooks; frame, bars, pop-up drawing and
 * input mapping are done here.
 */
public abstract class MenuCanvas extends GameCanvas {
    /**
     * Fetched once from Navigator in the constructor; refresh compares its fonts on every tick, so
     * font changes made in that same object are picked up.
     */
    private ColorTheme theme = null;
    /**
     * Receives every fired command and is called without a null check, so setListener must come
     * before any key that can fire a command.
     */
    CommandListener2 listener = null;
    String title;
    int width;
    int height;
    /**
     * Height left for paintBody: the full height in full-screen mode, otherwise height minus the
     * top and bottom bars, e.g. 320 - 2*20 = 280.
     */
    int contentHeight;
    /**
     * Every added command in insertion order, with no two equal; null stands for no commands,
     * matching what the array helpers return.
     */
    private Object[] items = null;
    /**
     * Commands of type 1, reached through the left soft key.
     */
    Object[] menuItems = null;
    /**
     * Commands of type 2, reached through the right soft key.
     */
    Object[] optionItems = null;
    /**
     * While true, paint draws the pop-up list and keyPressed routes keys to it instead of to
     * commands and handleKey.
     */
    private boolean menuOpen = false;
    private ScrollList menu;
    private boolean fullScreen = false;
    /**
     * When set, paints the background in place of Navigator's background or the theme gradient.
     */
    private BaseScreen overlay = null;
    private Image background = null;
    /**
     * Picks the title anchor in drawFrame: 4 left, 1 centred, any other value right; 4 and 1 are
     * the Graphics LEFT and HCENTER values.
     */
    private int titleAlign = 1;
    Font titleFont;
    Font itemFont;
    int topBarHeight;
    int fontHeight;
    private RefreshThread thread;
    /**
     * Loop flag polled by RefreshThread; showNotify sets it and hideNotify clears it.
     */
    boolean running = true;
    private int[] keyCodes;
    /**
     * Swipe origin; reset to the current point each time a swipe fires a key, so one long drag can
     * fire several keys.
     */
    private int dragStartX;
    private int dragStartY;
    private int deltaDiff;
    private int deltaX;
    private int deltaY;
    /**
     * Swipe distance unit, one tenth of the canvas width, recomputed on every drag event.
     */
    private int dragThreshold;
    /**
     * Last key code sent through pressKey, recorded together with keyHeld.
     */
    private int lastKey = 0;
    private boolean keyHeld;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Size of one touch-grid cell: a third of the width and a quarter of the height.
     */
    private int cellWidth = 0;
    private int cellHeight = 0;
    private Image cellImage = null;
    /**
     * True only until the first paint, which re-reads the canvas size after full-screen mode has
     * been applied.
     */
    private boolean layoutDirty = true;

    /**
     * super(false) keeps key events flowing to keyPressed; the sizes read here are read again on
     * the first paint.
     */
    public MenuCanvas() {
        super(false);
        setFullScreenMode(true);
        this.theme = Navigator.getTheme();
        this.title = "";
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.titleFont = this.theme.mediumFont;
        this.itemFont = this.theme.smallFont;
        this.topBarHeight = this.theme.mediumLineHeight;
        this.fontHeight = this.theme.smallLineHeight;
        this.contentHeight = this.height - (this.topBarHeight << 1);
        // The pop-up list starts empty at screen size; showMenu fills and positions it each time
        // it opens.
        this.menu = new ScrollList(null, null, this.getWidth(), this.getHeight());
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.cellWidth = this.screenWidth / 3;
        this.cellHeight = this.screenHeight / 4;
        // Key codes emitted by the 3x4 touch grid, row by row
        this.keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, Navigator.keyLeftSoft, 48, Navigator.keyRightSoft};
    }

    /**
     * Called from drawFrame with the origin moved to the content area's top-left and a clip of
     * clipWidth by clipHeight.
     */
    abstract void paintBody(Graphics g, int clipWidth, int clipHeight);

    public final void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    /**
     * The overlay replaces the background; null falls back to Navigator's background or the
     * gradient.
     */
    public final void setAnimation(BaseScreen overlay) {
        this.overlay = overlay;
    }

    /**
     * null is stored as an empty string so the title bar never draws null.
     */
    public void setTitle(String title) {
        if (title == null) {
            this.title = "";
        } else {
            this.title = title;
        }

    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Commands already present by equals are ignored. Each new command goes into items, and types
     * 1 and 2 also into a soft-key list; other types are found later by findTypeIndex when their
     * key is pressed.
     */
    public final void addCommand(Command2 cmd) {
        if (!contains(this.items, cmd)) {
            this.items = append(this.items, cmd);
            if (cmd.type == 1) {
                this.menuItems = append(this.menuItems, cmd);
            } else if (cmd.type == 2) {
                this.optionItems = append(this.optionItems, cmd);
            }

        }
    }

    /**
     * Drops the first equal command from its soft-key list and from items; removing the only entry
     * leaves that array null.
     */
    public final void removeCommand(Command2 cmd) {
        if (cmd.type == 1) {
            this.menuItems = remove(this.menuItems, cmd);
        } else if (cmd.type == 2) {
            this.optionItems = remove(this.optionItems, cmd);
        }

        this.items = remove(this.items, cmd);
    }

    /**
     * Called after command dispatch for each key pressed while the pop-up is closed, unless that
     * key just opened the pop-up.
     */
    abstract void handleKey(int key);

    /**
     * Gets every repeated key, whether the pop-up is open or not.
     */
    abstract void handleRepeat(int key);

    /**
     * Called by refresh when the theme's title or item font changes, after the matching height
     * fields have been updated.
     */
    abstract void onMetricsChanged();

    /**
     * Runs in showNotify after the refresh thread has been started.
     */
    abstract void onShow();

    /**
     * Only recomputes contentHeight; drawFrame and showMenu read the flag to skip the bars and
     * place the pop-up.
     */
    public final void setFullScreen(boolean mode) {
        this.fullScreen = mode;
        if (!this.fullScreen) {
            this.contentHeight = this.height - (this.topBarHeight << 1);
        } else {
            this.contentHeight = this.height;
        }

    }

    /**
     * Sets the colour, then draws outlined text through DarkTheme at the given Graphics anchor.
     */
    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        DarkTheme.drawOutlinedString(g, text, x, y, anchor);
    }

    /**
     * Draws frame and body through drawFrame, then the open pop-up list straight from ScrollList's
     * fields, and last the touch keypad grid when Navigator has it shown.
     */
    public void paint(Graphics g) {
        // Runs once: re-reads the size after full-screen mode, re-derives contentHeight through
        // setFullScreen and sizes the touch grid.
        if (this.layoutDirty) {
            this.setFullScreenMode(true);
            this.width = this.getWidth();
            this.height = this.getHeight();
            this.setFullScreen(this.fullScreen);
            this.screenWidth = this.width;
            this.screenHeight = this.height;
            this.cellWidth = this.screenWidth / 3;
            this.cellHeight = this.screenHeight / 4;
            this.layoutDirty = false;
        }

        if (this.menuOpen) {
            this.drawFrame(g);
            ScrollList list = this.menu;
            if (list.items != null) {
                int count = list.items.length;
                int lineHeight = list.lineHeight;
                if (count >= 0) {
                    g.setFont(list.font);
                    // List background, then a frame one pixel outside it.
                    list.themeRef.drawGradientRect(g, list.horizontalOffset, list.verticalOffset, list.contentWidth, list.contentHeight - 1, false, ColorTheme.fillRgb1, list.themeRef.fillRgb2);
                    g.setColor(list.themeRef.frameRgb);
                    g.drawRect(list.horizontalOffset - 1, list.verticalOffset - 1, list.contentWidth, list.contentHeight + 1);
                    if (count > 0) {
                        // With more items than fit, the cursor bar is shortened by gap to leave
                        // the scrollbar column free.
                        if (count > list.visibleItems) {
                            list.themeRef.drawGradientRect(g, list.horizontalOffset, list.scrollPos, list.contentWidth - list.gap, lineHeight - 1, true, list.themeRef.cursorFillRgb1, list.themeRef.cursorFillRgb2);
                            g.setColor(list.themeRef.cursorFrameRgb);
                            g.drawRect(list.horizontalOffset, list.scrollPos, list.contentWidth - list.gap, lineHeight - 1);
                        } else {
                            list.themeRef.drawGradientRect(g, list.horizontalOffset, list.scrollPos, list.contentWidth - 2, lineHeight - 1, true, list.themeRef.cursorFillRgb1, list.themeRef.cursorFillRgb2);
                            g.setColor(list.themeRef.cursorFrameRgb);
                            g.drawRect(list.horizontalOffset, list.scrollPos, list.contentWidth - 2, lineHeight - 1);
                        }

                        // Rows are drawn from topIndex downward, stopping after visibleItems rows
                        // or at the end of the list.
                        int y = list.verticalOffset;
                        int drawn = 0;
                        int textOffset = 2;

                        for (int index = list.topIndex; index < count; ++index) {
                            g.setColor(list.themeRef.itemRgb);
                            // The selected row uses the highlight text colour.
                            if (index == list.selectedPos) {
                                g.setColor(list.themeRef.itemPasteRgb);
                            }

                            if (list.images[index] != null) {
                                int imageWidth = list.images[index].getWidth();
                                int imageHeight = list.images[index].getHeight();
                                // Icons up to 30 pixels wide and lineHeight+5 tall are drawn
                                // vertically centred at the left (anchor 6 is VCENTER|LEFT) and
                                // push the text right by the icon width plus 4; larger icons are
                                // skipped and the text keeps its offset of 2.
                                if (imageWidth <= 30 && imageHeight <= lineHeight + 5) {
                                    DarkTheme.drawThemedImage(g, list.images[index], list.horizontalOffset + 2, y + lineHeight / 2, 6);
                                    textOffset = imageWidth + 2 + 2;
                                }
                            }

                            DarkTheme.drawOutlinedString(g, list.items[index], list.horizontalOffset + textOffset, y + 1, 0);
                            y += lineHeight;
                            ++drawn;
                            // Reset so the next row without an icon starts at the default offset.
                            textOffset = 2;
                            if (drawn == list.visibleItems) {
                                break;
                            }
                        }
                    }
                    // The scrollbar shows only when items overflow; thumbY is forced to the
                    // track's top on the first item and to its bottom on the last, overriding the
                    // value keyPressed stepped to.
                    if (list.items != null && count > list.visibleItems) {
                        if (list.selectedPos == 0) {
                            list.thumbY = list.verticalOffset;
                        }

                        if (list.selectedPos == count - 1) {
                            list.thumbY = list.contentHeight - list.thumbHeight - 1 + list.verticalOffset;
                        }

                        // The track fills the gap column at the list's right edge; the thumb is
                        // drawn one pixel inside it at thumbY.
                        list.themeRef.drawGradientRect(g, list.horizontalOffset + list.contentWidth - list.gap, list.verticalOffset + 1, list.gap - 1, list.contentHeight - 2, false, list.themeRef.scrollFieldFillRgb1, list.themeRef.scrollFieldFillRgb2);
                        list.themeRef.drawGradientRect(g, list.horizontalOffset + list.contentWidth - list.gap + 1, list.thumbY + 1, list.gap - 2, list.thumbHeight - 2, false, list.themeRef.scrollRgb1, list.themeRef.scrollRgb2);
                        g.setColor(list.themeRef.scrollFrameRgb);
                        g.drawRect(list.horizontalOffset + list.contentWidth - list.gap, list.thumbY + 1, list.gap - 1, list.thumbHeight - 2);
                    }
                }
            }
        } else {
            this.drawFrame(g);
        }

        // Drawn after everything else, so the grid lies over the body and the pop-up.
        if (Navigator.isTouchKeypadShown()) {
            g.setColor(this.theme.frameRgb);
            g.drawLine(0, this.screenHeight - 1, this.screenWidth, this.screenHeight - 1);
            g.drawLine(this.screenWidth - 1, 0, this.screenWidth - 1, this.screenHeight);

            // Vertical lines at x = 0, cellWidth and 2*cellWidth; the right edge line was drawn
            // just above.
            for (int column = 0; column < 3; ++column) {
                g.drawLine(column * this.cellWidth, 0, column * this.cellWidth, this.screenHeight);
            }

            for (int row = 0; row < 4; ++row) {
                g.drawLine(0, row * this.cellHeight, this.screenWidth, row * this.cellHeight);
            }

            for (int column = 0; column < 3; ++column) {
                for (int row = 0; row < 4; ++row) {
                    // keypadImages is indexed row first, then column, matching the row-by-row
                    // order of keyCodes.
                    if (Navigator.keypadImages != null) {
                        this.cellImage = Navigator.keypadImages[row][column];
                    }

                    if (this.cellImage != null) {
                        // Anchor 3 is HCENTER|VCENTER, so each image is centred in its cell.
                        g.drawImage(this.cellImage, column * this.cellWidth + this.cellWidth / 2, row * this.cellHeight + this.cellHeight / 2, 3);
                    }
                }
            }
        }

    }

    /**
     * Paints the background, the bars unless full-screen, then calls paintBody in a clipped,
     * translated area and undoes the translation and clip afterwards.
     */
    final void drawFrame(Graphics g) {
        int frameWidth = this.width;
        int barHeight = this.topBarHeight;
        if (this.overlay != null) {
            this.overlay.paint(g);
        } else if (Navigator.getBackground() != null) {
            Navigator.getBackground().paint(g);
        } else {
            // Fallback background is the theme gradient over the whole canvas.
            this.theme.drawGradientRect(g, 0, 0, frameWidth, this.height, true, ColorTheme.fillRgb1, this.theme.fillRgb2);
        }

        if (!this.fullScreen) {
            this.theme.drawGradientRect(g, 0, 0, frameWidth, barHeight, true, this.theme.borderFillRgb1, this.theme.borderFillRgb2);
            g.setColor(this.theme.borderFrameRgb);
            g.drawRect(0, 0, frameWidth - 1, barHeight - 1);
            g.setFont(this.titleFont);
            // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT.
            if (this.titleAlign == 4) {
                drawText(g, this.title, 2, 1, 20, this.theme.borderTextRgb);
            } else if (this.titleAlign == 1) {
                drawText(g, this.title, frameWidth / 2, 1, 17, this.theme.borderTextRgb);
            } else {
                drawText(g, this.title, frameWidth, 1, 24, this.theme.borderTextRgb);
            }

            int bottomY = this.height - barHeight;
            this.theme.drawGradientRect(g, 0, bottomY, frameWidth, barHeight, true, this.theme.borderFillRgb1, this.theme.borderFillRgb2);
            g.setColor(this.theme.borderFrameRgb);
            g.drawRect(0, bottomY, frameWidth - 1, barHeight - 1);
            // Each soft key is labelled with its command's own label when it has exactly one
            // command, or with a fixed word when several share it and pressing it opens the
            // pop-up.
            if (this.items != null && this.items.length > 0) {
                Command2 command;
                if (this.menuItems != null && this.menuItems.length == 1) {
                    command = (Command2) this.menuItems[0];
                    drawText(g, command.label, 1, bottomY + 1, 0, this.theme.borderTextRgb);
                } else if (this.menuItems != null && this.menuItems.length > 1) {
                    drawText(g, "Меню", 1, bottomY + 1, 0, this.theme.borderTextRgb);
                }

                if (this.optionItems != null && this.optionItems.length == 1) {
                    command = (Command2) this.optionItems[0];
                    drawText(g, command.label, frameWidth - 1, bottomY + 1, 24, this.theme.borderTextRgb);
                } else if (this.optionItems != null && this.optionItems.length > 1) {
                    drawText(g, "Опции", frameWidth - 1, bottomY + 1, 24, this.theme.borderTextRgb);
                }
            }
        } else {
            // Full-screen mode has no bars, so the content starts at y = 0.
            barHeight = 0;
        }

        // The clip is the content area less two pixels on the right and one at the bottom;
        // translating by the clip's origin lets paintBody draw from (0, 0), and the clip's width
        // and height are its visible size.
        g.setClip(0, barHeight, frameWidth - 2, this.contentHeight - 1);
        g.translate(g.getClipX(), g.getClipY());
        this.paintBody(g, g.getClipWidth(), g.getClipHeight());
        // Only the vertical shift is undone because the clip's x is 0; the full clip is restored
        // so the pop-up and keypad grid can draw anywhere.
        g.translate(0, -barHeight);
        g.setClip(0, 0, frameWidth, this.height);
    }

    /**
     * Feeds a touch-made key into keyPressed as if pressed on the keypad, then records it in
     * lastKey and keyHeld.
     */
    private void pressKey(int key) {
        int previousKey = this.lastKey;
        boolean previousFlag = this.keyHeld;
        this.keyPressed(key);
        this.lastKey = key;
        this.keyHeld = true;
    }

    /**
     * Stores the touch as the swipe origin and maps it to a grid cell; e.g. on 240 by 320, a tap
     * at (100, 250) is at or below 240 so in the bottom row, and 80 <= 100 < 160 picks
     * keyCodes[10], key 48.
     */
    protected void pointerPressed(int x, int y) {
        this.dragStartX = x;
        this.dragStartY = y;
        int canvasWidth = this.getWidth();
        int canvasHeight = this.getHeight();
        // Row bounds are multiples of a quarter of the height and column bounds multiples of a
        // third of the width, each from integer division.
        if (y < canvasHeight / 4) {
            if (x < canvasWidth / 3) {
                this.pressKey(this.keyCodes[0]);
            } else if (x < (canvasWidth / 3 << 1)) {
                this.pressKey(this.keyCodes[1]);
            } else {
                this.pressKey(this.keyCodes[2]);
            }
        } else if (y < (canvasHeight / 4 << 1)) {
            if (x < canvasWidth / 3) {
                this.pressKey(this.keyCodes[3]);
            } else if (x < (canvasWidth / 3 << 1)) {
                this.pressKey(this.keyCodes[4]);
            } else {
                this.pressKey(this.keyCodes[5]);
            }
        } else if (y < canvasHeight / 4 * 3) {
            if (x < canvasWidth / 3) {
                this.pressKey(this.keyCodes[6]);
            } else if (x < (canvasWidth / 3 << 1)) {
                this.pressKey(this.keyCodes[7]);
            } else {
                this.pressKey(this.keyCodes[8]);
            }
        } else if (x < canvasWidth / 3) {
            this.pressKey(this.keyCodes[9]);
        } else if (x < (canvasWidth / 3 << 1)) {
            this.pressKey(this.keyCodes[10]);
            // The bottom middle cell also toggles the drawn keypad grid, after its key has been
            // handled.
            Navigator.setTouchKeypadShown(!Navigator.isTouchKeypadShown());
        } else {
            this.pressKey(this.keyCodes[11]);
        }

    }

    private static int abs(int value) {
        if (value < 0) {
            value = -value;
        }

        return value;
    }

    /**
     * Turns drags into keys: a roughly diagonal move picks a corner key, a mainly horizontal one a
     * side key of the middle row, a mainly vertical one the top or bottom key of the middle
     * column.
     */
    protected void pointerDragged(int x, int y) {
        this.deltaX = abs(this.dragStartX - x);
        this.deltaY = abs(this.dragStartY - y);
        this.dragThreshold = this.getWidth() / 10;
        // Diagonal when the two distances differ by at most 7 pixels and their average exceeds
        // half the threshold; on width 240 the threshold is 24, so dx 15 and dy 12 (difference 3,
        // average 13 > 12) counts.
        boolean directionMatch = abs(this.deltaX - this.deltaY) <= 7;
        boolean distanceMatch = (this.deltaX + this.deltaY) / 2 > this.dragThreshold - (this.dragThreshold / 2);
        if (directionMatch & distanceMatch) {
            // Diagonal swipe maps to the corner keys
            if(this.dragStartX > x & this.dragStartY > y) {
                // Up-left sends keyCodes[0], key 49; up-right, down-left and down-right send
                // indices 2, 6 and 8.
                this.pressKey(this.keyCodes[0]);
            } else if(this.dragStartX < x & this.dragStartY > y) {
                this.pressKey(this.keyCodes[2]);
            } else if(this.dragStartX > x & this.dragStartY < y) {
                this.pressKey(this.keyCodes[6]);
            } else if(this.dragStartX < x & this.dragStartY < y) {
                this.pressKey(this.keyCodes[8]);
            }

            // Moving the origin makes each further stretch of the drag count as a new swipe.
            this.dragStartX = x;
            this.dragStartY = y;
            this.deltaDiff = 0;
        } else {
            directionMatch = this.deltaX > this.deltaY;
            distanceMatch = this.deltaX > this.dragThreshold;
            // A horizontal swipe needs dx above the full threshold and dy within half of it; left
            // sends keyCodes[3], right keyCodes[5].
            if (directionMatch & distanceMatch & this.deltaY <= this.dragThreshold / 2) {
                if (this.dragStartX > x) {
                    this.pressKey(this.keyCodes[3]);
                } else if (this.dragStartX < x) {
                    this.pressKey(this.keyCodes[5]);
                }

                this.dragStartX = x;
                this.dragStartY = y;
                this.deltaDiff = 0;
            }

            // Uses the same dx and dy as the horizontal test, which needed dx > dy, so at most one
            // of the two fires per event.
            directionMatch = this.deltaX < this.deltaY;
            distanceMatch = this.deltaY > this.dragThreshold;
            // Up sends keyCodes[1], down keyCodes[7].
            if (directionMatch & distanceMatch & this.deltaX <= this.dragThreshold / 2) {
                if (this.dragStartY > y) {
                    this.pressKey(this.keyCodes[1]);
                } else if (this.dragStartY < y) {
                    this.pressKey(this.keyCodes[7]);
                }

                this.dragStartX = x;
                this.dragStartY = y;
                this.deltaDiff = 0;
            }

        }
    }

    /**
     * Changes no key state; it only stores the signed drag distance in deltaX and deltaY when
     * released above the bottom seventh, e.g. y < 270 on a screen 320 high (320/7 = 45, times 6).
     */
    protected void pointerReleased(int x, int y) {
        this.getWidth();
        int canvasHeight = this.getHeight();
        if (this.lastKey != 0) {
            boolean released = this.keyHeld;
        }

        if (y < canvasHeight / 7 * 6) {
            this.deltaX = this.dragStartX - x;
            this.deltaY = this.dragStartY - y;
            int releaseDeltaX = this.deltaX;
            int releaseDeltaY = this.deltaY;
        }

    }

    /**
     * With the pop-up closed, dispatches soft keys and bound keys to commands and then handleKey;
     * with it open, selects, closes or moves the cursor. Every path ends in a repaint.
     */
    public void keyPressed(int key) {
        if (!this.menuOpen) {
            int index;
            Command2 command;
            // One left-soft command fires directly; several open the pop-up and return before
            // handleKey, so the subclass never sees that press.
            if (key == Navigator.keyLeftSoft) {
                if (this.menuItems != null && this.menuItems.length == 1) {
                    command = (Command2) this.menuItems[0];
                    this.listener.onCommand(command, this);
                } else if (this.menuItems != null && this.menuItems.length > 1) {
                    this.menuOpen = true;
                    this.showMenu(this.menuItems, 1);
                    this.repaint();
                    return;
                }
            } else if (key == Navigator.keyRightSoft) {
                if (this.optionItems != null && this.optionItems.length == 1) {
                    command = (Command2) this.optionItems[0];
                    this.listener.onCommand(command, this);
                } else if (this.optionItems != null && this.optionItems.length > 1) {
                    this.menuOpen = true;
                    this.showMenu(this.optionItems, -1);
                    this.repaint();
                    return;
                }
            } else if (key == Navigator.keyLeft) {
                index = this.findTypeIndex(3);
                if (this.findTypeIndex(3) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == Navigator.keyRight) {
                if ((index = this.findTypeIndex(4)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == Navigator.keyUp) {
                if ((index = this.findTypeIndex(5)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == Navigator.keyDown) {
                if ((index = this.findTypeIndex(6)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == Navigator.keyFire) {
                if ((index = this.findTypeIndex(7)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 48) {
                if ((index = this.findTypeIndex(8)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 49) {
                if ((index = this.findTypeIndex(9)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 50) {
                if ((index = this.findTypeIndex(10)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 51) {
                if ((index = this.findTypeIndex(11)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 52) {
                if ((index = this.findTypeIndex(12)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 53) {
                if ((index = this.findTypeIndex(13)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 54) {
                if ((index = this.findTypeIndex(14)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 55) {
                if ((index = this.findTypeIndex(15)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 56) {
                if ((index = this.findTypeIndex(16)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 57) {
                if ((index = this.findTypeIndex(17)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 35) {
                if ((index = this.findTypeIndex(19)) != -1) {
                    command = (Command2) this.items[index];
                    this.listener.onCommand(command, this);
                }
            } else if (key == 42 && (index = this.findTypeIndex(18)) != -1) {
                command = (Command2) this.items[index];
                this.listener.onCommand(command, this);
            }

            // Reached for every key except a soft key that opened the pop-up, including keys that
            // already fired a command.
            this.handleKey(key);
        } else {
            // Left soft, fire, or 5 when Navigator has the keypad enabled selects the highlighted
            // row.
            if (key == Navigator.keyLeftSoft || key == Navigator.keyFire || Navigator.isKeypadEnabled() && key == 53) {
                String selectedLabel = null;
                ScrollList list = this.menu;
                int selected = this.menu.selectedPos;
                if (selected >= 0 && selected < list.items.length) {
                    selectedLabel = list.items[selected];
                }

                // The row is matched back to a command by label across all of items, so among
                // equal labels the first added wins; the pop-up closes only on a match.
                for (int i = 0; i < this.items.length; ++i) {
                    Command2 command = (Command2) this.items[i];
                    String label = command.label;
                    if (label.equals(selectedLabel)) {
                        this.menuOpen = false;
                        this.listener.onCommand(command, this);
                        break;
                    }
                }
            }

            ScrollList list;
            int count;
            // Right soft closes the pop-up without firing anything.
            if (key == Navigator.keyRightSoft) {
                this.menuOpen = false;
            }

            // Down or 8: on the last row it wraps to the first with scroll state reset; on the
            // bottom visible row it scrolls the window by one and steps the thumb by itemSpacing;
            // otherwise the cursor moves one line down.
            if (key == Navigator.keyDown || Navigator.isKeypadEnabled() && key == 56) {
                list = this.menu;
                if (list.items != null) {
                    count = list.items.length;
                    if (count > 1) {
                        if (list.selectedPos == count - 1) {
                            list.scrollPos = list.verticalOffset;
                            list.thumbY = list.verticalOffset;
                            list.scrollFraction = 0.0D;
                            list.selectedPos = 0;
                            list.topIndex = 0;
                        } else if (list.selectedPos >= list.visibleItems - 1 && list.scrollPos == list.verticalOffset + (list.visibleItems - 1) * list.lineHeight) {
                            ++list.topIndex;
                            ++list.selectedPos;
                            list.scrollFraction += list.itemSpacing;
                            list.thumbY = list.verticalOffset + (int) list.scrollFraction;
                        } else {
                            list.scrollPos += list.lineHeight;
                            ++list.selectedPos;
                        }
                    }
                }
            }

            // Up or 2 mirrors this: from the first row it jumps to the last with the window
            // showing the final visibleItems rows, e.g. 10 items with 4 visible give topIndex 6.
            if (key == Navigator.keyUp || Navigator.isKeypadEnabled() && key == 50) {
                list = this.menu;
                if (list.items != null) {
                    count = list.items.length;
                    if (count > 1) {
                        if (list.selectedPos == 0) {
                            list.selectedPos = count - 1;
                            list.scrollPos = list.verticalOffset + (list.visibleItems - 1) * list.lineHeight;
                            list.thumbY = list.contentHeight - list.thumbHeight;
                            list.scrollFraction = (double) list.thumbY;
                            list.topIndex = count - list.visibleItems;
                        } else if (list.scrollPos == list.verticalOffset) {
                            --list.selectedPos;
                            --list.topIndex;
                            list.scrollFraction -= list.itemSpacing;
                            list.thumbY = list.verticalOffset + (int) list.scrollFraction;
                        } else {
                            --list.selectedPos;
                            list.scrollPos -= list.lineHeight;
                        }
                    }
                }
            }
        }

        this.repaint();
    }

    /**
     * Repeats skip command dispatch and the pop-up; only the subclass hook sees them.
     */
    public void keyRepeated(int key) {
        this.handleRepeat(key);
        this.repaint();
    }

    public void keyReleased(int key) {
        this.repaint();
    }

    /**
     * Copies labels and icons of the given commands into the shared ScrollList and places it so
     * its bottom meets the bottom bar, or the screen bottom in full-screen mode, e.g. height 320,
     * bar 20 and list height 100 put its top at 200. align 1 and -1 pass different horizontal
     * settings; any other value leaves the position as it was.
     */
    private void showMenu(Object[] items, int align) {
        String[] labels = new String[items.length];
        Image[] icons = new Image[items.length];

        for (int i = 0; i < items.length; ++i) {
            Command2 command = (Command2) items[i];
            labels[i] = command.label;
            icons[i] = command.icon;
        }

        this.menu.setItems(labels, icons);
        if (align == 1) {
            this.menu.setHorizontalPosition(-2000);
            if (!this.fullScreen) {
                this.menu.setVerticalPosition(this.getHeight() - this.topBarHeight - this.menu.getContentHeight());
            } else {
                this.menu.setVerticalPosition(this.getHeight() - this.menu.getContentHeight());
            }
        } else if (align == -1) {
            this.menu.setHorizontalPosition(-3000);
            if (!this.fullScreen) {
                this.menu.setVerticalPosition(this.getHeight() - this.topBarHeight - this.menu.getContentHeight());
            } else {
                this.menu.setVerticalPosition(this.getHeight() - this.menu.getContentHeight());
            }
        }

    }

    /**
     * True if any element equals value; a null value or null array gives false. Elements are not
     * null-checked, and append never stores null.
     */
    static boolean contains(Object[] array, Object value) {
        if (value != null) {
            if (array != null) {
                int len = array.length;
                if (len > 0) {
                    for (int i = 0; i < len; ++i) {
                        if (array[i].equals(value)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns a new array one longer with value at the end, or a one-element array when array is
     * null; a null value returns null rather than the input.
     */
    static Object[] append(Object[] array, Object value) {
        if (value != null) {
            if (array != null) {
                int len = array.length;
                Object[] result = new Object[len + 1];
                System.arraycopy(array, 0, result, 0, len);
                result[len] = value;
                return result;
            } else {
                Object[] result = new Object[1];
                result[0] = value;
                return result;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes only the first element equal to value; when none matches, the same array is
     * returned.
     */
    private Object[] remove(Object[] array, Object value) {
        if (array != null) {
            int len = array.length;

            for (int i = 0; i < len; ++i) {
                if (array[i].equals(value)) {
                    array = removeAt(array, i);
                    break;
                }
            }

            return array;
        } else {
            return null;
        }
    }

    /**
     * Returns a copy without the element at index; an out-of-range index or a one-element array
     * gives null, which callers treat as empty.
     */
    static Object[] removeAt(Object[] array, int index) {
        if (array != null) {
            int len = array.length;
            if (index < 0 || index >= len) return null;
            if (len > 1) {
                Object[] result = new Object[len - 1];
                int second = 0;
                for (int i = 0; i < len; ++i) {
                    if (i != index) {
                        result[second++] = array[i];
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Index in items of the first command with the given type, in insertion order, or -1 when
     * there is none or items is null.
     */
    private int findTypeIndex(int targetType) {
        if (this.items != null) {
            int len = this.items.length;
            for (int i = 0; i < len; ++i) {
                Command2 item = (Command2) this.items[i];
                if (item.type == targetType) {
                    return i;
                }
            }
        }
        return -1;


    }

    /**
     * Runs on RefreshThread about once a second, so onMetricsChanged is called from that thread.
     * Each font that differs from the theme's updates its height fields and triggers
     * onMetricsChanged once; a repaint always follows.
     */
    final void refresh() {
        if (!this.titleFont.equals(this.theme.mediumFont)) {
            this.titleFont = this.theme.mediumFont;
            this.topBarHeight = this.theme.mediumLineHeight;
            if (!this.fullScreen) {
                this.contentHeight = this.height - (this.topBarHeight << 1);
            } else {
                this.contentHeight = this.height;
            }

            this.onMetricsChanged();
        }

        if (!this.itemFont.equals(this.theme.smallFont)) {
            this.itemFont = this.theme.smallFont;
            this.fontHeight = this.theme.smallLineHeight;
            this.onMetricsChanged();
        }

        this.repaint();
    }

    /**
     * Clearing running lets the thread leave its loop after the current sleep; the reference is
     * dropped without waiting for it.
     */
    protected void hideNotify() {
        this.running = false;
        this.thread = null;
    }

    /**
     * Each show starts a new refresh thread at priority 1, the minimum, before calling onShow.
     */
    protected void showNotify() {
        this.running = true;
        this.thread = new RefreshThread(this);
        this.thread.setPriority(1);
        this.thread.start();
        this.onShow();
    }
}
