/*
 * Shows a scrollable, themed list of text items that the user moves through with up and down and
 * acts on with fire; each item can have an icon. setItems stores the items and their per-item
 * enabled and checked flags, then calls onMetricsChanged. That call sizes the visible window and
 * the scroll thumb and puts focus on the first enabled item, and since append and reset go through
 * the same path, each of them sends focus back to the top. handleKey moves focusIndex, cursorY,
 * topIndex and the scroll position together, skipping disabled items and wrapping at both ends,
 * and paintBody draws from that shared state. The mode field decides whether fire checks a single
 * item, toggles one, or sends okCommand to the listener.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends MenuCanvas {
    /**
     * Item texts; index i here lines up with index i in enabled, checked and icons, and the array
     * length sets itemCount.
     */
    private String[] items3;
    private int itemCount;
    /**
     * maxVisible is how many rows fit in contentHeight and visibleCount is that capped at
     * itemCount. topIndex is the first item drawn and cursorY is the highlight's pixel offset
     * inside the content area. focusIndex is the highlighted item, or -1 when every item is
     * disabled.
     */
    private int maxVisible, visibleCount, topIndex, cursorY, focusIndex;
    /**
     * Thumb top and height in pixels; the thumb is never drawn shorter than minScrollBarHeight.
     */
    private int scrollBarY, scrollBarHeight, minScrollBarHeight = 15,
            scrollBarWidth = 5;
    /**
     * The thumb position is kept as a double so fractional steps of less than a pixel add up over
     * many rows; scrollBarY holds its truncated value.
     */
    private double scrollAccum, scrollStep;
    /**
     * Set only when a supplied flags array has every entry false; it blocks up and down moves,
     * whose skip loops would otherwise never reach an enabled item.
     */
    private boolean allDisabled = false;
    private boolean[] enabled;
    private Image[] icons;

    /**
     * Shared command that is sent to the listener when fire is pressed in a mode other than 1 or
     * 2.
     */
    public static final Command2 okCommand = new Command2("OK", 1);

    /**
     * Mode 1 keeps exactly one item checked, mode 2 lets each item toggle on its own, and any
     * other value makes fire send okCommand.
     */
    private int mode;
    private boolean[] checked;

    /**
     * No flags are passed, so all items start enabled and unchecked, except that mode 1 checks the
     * first item.
     */
    public ChoiceList(String title, int type, String[] items, Image[] images) {
        this.title = title;
        this.mode = type;
        this.setItems(items, images, (boolean[])null, (boolean[])null);
        this.addCommand(okCommand);
    }

    final void onShow() {
    }

    /**
     * Returns null for an empty list, so callers must not index the result in that case.
     */
    private boolean[] createFlags(boolean value) {
        int count = this.itemCount;
        if (count > 0) {
            boolean[] flags = new boolean[count];

            for (int i = 0; i < count; ++i) {
                flags[i] = value;
            }

            return flags;
        } else {
            return null;
        }
    }

    /**
     * With no items it allocates nothing and leaves the current icons array as it is.
     */
    private void createIcons() {
        int count = this.itemCount;
        if (count > 0) {
            this.icons = new Image[count];

            for (int i = 0; i < count; ++i) {
                this.icons[i] = null;
            }
        }

    }

    final void onMetricsChanged() {
        // With contentHeight 100 and fontHeight 20, five rows fit; a list of seven items then
        // shows five rows and a list of three shows three.
        this.maxVisible = this.contentHeight / this.fontHeight;
        if (this.itemCount >= this.maxVisible) {
            this.visibleCount = this.maxVisible;
        } else {
            this.visibleCount = this.itemCount;
        }

        this.scrollBarY = this.cursorY = this.topIndex = this.focusIndex = 0;
        this.scrollAccum = 0.0D;
        int count = this.itemCount;
        if (count > 0) {
            // The thumb shrinks by one row for each hidden item: 7 items with 5 visible give 100 -
            // 2*20 = 60 px, stepping one row of 20 px per move. With 20 items the result is
            // negative, so the thumb is clamped to 15 px and the remaining 85 px are split over 16
            // positions, about 5.31 px per row.
            this.scrollBarHeight = this.contentHeight
                    - this.fontHeight * (count - this.visibleCount);
            if (this.scrollBarHeight <= this.minScrollBarHeight) {
                this.scrollBarHeight = this.minScrollBarHeight;
                this.scrollStep = (double) (this.contentHeight
                        - this.scrollBarHeight)
                        / (double) (count - this.visibleCount + 1);
            } else {
                this.scrollStep = this.fontHeight;
            }
        }

        count = this.itemCount;
        int length;
        if (this.enabled == null) {
            length = 0;
        } else {
            length = this.enabled.length;
        }

        if (count > 0) {
            // Move the focus past the leading disabled items
            for (int i = 0; i < length && !this.enabled[i]; ++i) {
                // i advances together with focusIndex, so enabled[i] is the flag of the item that
                // focus has just reached.
                if (this.focusIndex == count - 1) {
                    // Every item is disabled: park the cursor off screen
                    this.focusIndex = -1;
                    this.cursorY = this.height + 10;
                    this.scrollBarY = 0;
                    this.scrollAccum = 0.0D;
                    return;
                }

                // Once focus is past the last visible row, each further step scrolls the window
                // instead of moving the highlight.
                if (this.focusIndex > this.visibleCount - 1) {
                    ++this.focusIndex;
                    ++this.topIndex;
                    this.scrollAccum += this.scrollStep;
                    this.scrollBarY = (int) this.scrollAccum;
                } else {
                    ++this.focusIndex;
                    this.cursorY += this.fontHeight;
                }
            }
        }
    }

    final void paintBody(Graphics graphics, int width, int height) {
        int count = this.itemCount;
        int fontHeight = this.fontHeight;
        int textY = 0;
        int rowsDrawn = 0;

        if (count > 0) {
            // When there are more items than rows, the highlight is shortened by the scroll bar
            // width so the two do not overlap.
            if (count > this.visibleCount) {
                Navigator
                        .getTheme()
                        .drawGradientRect(graphics, 0, this.cursorY,
                                width - this.scrollBarWidth - 1, fontHeight,
                                true, Navigator.getTheme().cursorFillRgb1,
                                Navigator.getTheme().cursorFillRgb2);
                graphics.setColor(Navigator.getTheme().cursorFrameRgb);
                graphics.drawRect(0, this.cursorY,
                        width - this.scrollBarWidth - 1, fontHeight);
            } else {
                Navigator.getTheme().drawGradientRect(graphics, 0, this.cursorY,
                        width - 1, fontHeight, true,
                        Navigator.getTheme().cursorFillRgb1,
                        Navigator.getTheme().cursorFillRgb2);
                graphics.setColor(Navigator.getTheme().cursorFrameRgb);
                graphics.drawRect(0, this.cursorY, width - 1, fontHeight);
            }
        }

        int xText = 2;
        graphics.setFont(this.itemFont);
        Image[] keyIcons = Navigator.getKeyIcons();

        // Drawing starts at topIndex and stops after visibleCount rows or at the last item,
        // whichever comes first.
        for (int i = this.topIndex; i < count; ++i) {
            boolean checked = this.checked[i];
            Image icon = this.icons[i];
            int centerY = textY + fontHeight / 2;
            int iconWidth;
            int iconHeight;
            // Mode 1 draws keyIcons[2] or [3] for an unchecked or checked item, and mode 2 draws
            // [0] or [1]. An indicator wider than 30 px or taller than the row is left out. Each
            // drawn image pushes the text right by its width plus 2.
            if (this.mode == 1) {
                if (keyIcons != null) {
                    iconWidth = keyIcons[2].getWidth();
                    iconHeight = keyIcons[2].getHeight();
                    if (iconWidth <= 30 && iconHeight <= fontHeight) {
                        if (checked) {
                            DarkTheme.drawThemedImage(graphics, keyIcons[3],
                                    2, centerY, 6);
                        } else {
                            DarkTheme.drawThemedImage(graphics, keyIcons[2],
                                    2, centerY, 6);
                        }

                        xText += iconWidth + 2;
                    }
                }
            } else if (this.mode == 2 && keyIcons != null) {
                iconWidth = keyIcons[0].getWidth();
                iconHeight = keyIcons[0].getHeight();
                if (iconWidth <= 30 && iconHeight <= fontHeight) {
                    if (checked) {
                        DarkTheme.drawThemedImage(graphics, keyIcons[1],
                                2, centerY, 6);
                    } else {
                        DarkTheme.drawThemedImage(graphics, keyIcons[0],
                                2, centerY, 6);
                    }

                    xText += iconWidth + 2;
                }
            }

            if (icon != null) {
                iconWidth = icon.getWidth();
                iconHeight = icon.getHeight();
                // Item icons may be up to 5 px taller than the row; larger ones are skipped and
                // the text stays further left.
                if (iconWidth <= 30 && iconHeight <= fontHeight + 5) {
                    DarkTheme.drawThemedImage(graphics, icon, xText,
                            centerY, 6);
                    xText += iconWidth + 2;
                }
            }

            // Colour precedence: the focus colour overrides the disabled colour, which overrides
            // the normal item colour.
            graphics.setColor(Navigator.getTheme().itemRgb);
            if (!this.enabled[i]) {
                graphics.setColor(Navigator.getTheme().itemHideRgb);
            }

            if (i == this.focusIndex) {
                graphics.setColor(Navigator.getTheme().itemPasteRgb);
            }

            DarkTheme.drawOutlinedString(graphics, this.items3[i], xText,
                    textY + 2, 0);
            textY += fontHeight;
            ++rowsDrawn;
            // The x position is reset so the next row's indicator and icon start again at the left
            // edge.
            xText = 2;
            if (rowsDrawn == this.visibleCount) {
                break;
            }
        }

        this.drawScrollBar(graphics, width, height);
    }

    private void drawScrollBar(Graphics graphics, int width, int height) {
        int count = this.itemCount;
        int barWidth = this.scrollBarWidth;
        if (count > this.visibleCount) {
            // Pinning the thumb to the exact top at the first item and the exact bottom at the
            // last hides any rounding drift left in scrollAccum.
            if (this.focusIndex == 0) {
                this.scrollBarY = 0;
            }

            if (this.focusIndex == count - 1) {
                this.scrollBarY = height - this.scrollBarHeight - 1;
            }

            // The track is drawn first and the thumb and its frame are drawn over it.
            Navigator.getTheme().drawGradientRect(graphics, width - barWidth, 0,
                    barWidth, height - 1, false,
                    Navigator.getTheme().scrollFieldFillRgb1,
                    Navigator.getTheme().scrollFieldFillRgb2);
            Navigator.getTheme().drawGradientRect(graphics, width - barWidth + 1,
                    this.scrollBarY, barWidth - 1, this.scrollBarHeight - 1,
                    false, Navigator.getTheme().scrollRgb1,
                    Navigator.getTheme().scrollRgb2);
            graphics.setColor(Navigator.getTheme().scrollFrameRgb);
            graphics.drawRect(width - barWidth + 1, this.scrollBarY,
                    barWidth - 1, this.scrollBarHeight - 1);
        }
    }

    final void handleKey(int keyCode) {
        int count2;
        int fontHeight2;
        int rowLimit;
        int count3;
        int fontHeight3;
        int visible2;
        // 56, 50 and 53 are the MIDP key codes for the 8, 2 and 5 keys, which are honoured only
        // when the keypad is enabled.
        if (keyCode == Navigator.keyDown
                || Navigator.isKeypadEnabled() && keyCode == 56) {
            count2 = this.itemCount;
            fontHeight2 = this.fontHeight;
            rowLimit = this.visibleCount - 1;
            // A list of one item or an all-disabled list does not move; the allDisabled test is
            // what lets the skip loop below end.
            if (count2 > 1 && !this.allDisabled) {
                // Down on the last item wraps to the first and rewinds both the window and the
                // thumb.
                if (this.focusIndex == count2 - 1) {
                    this.scrollBarY = this.cursorY = 0;
                    this.scrollAccum = 0.0D;
                    this.topIndex = this.focusIndex = 0;
                } else if (this.focusIndex < rowLimit
                        || this.cursorY != rowLimit * fontHeight2) {
                    this.cursorY += fontHeight2;
                    ++this.focusIndex;
                } else {
                    ++this.topIndex;
                    ++this.focusIndex;
                    this.scrollAccum += this.scrollStep;
                    this.scrollBarY = (int) this.scrollAccum;
                }

                count3 = this.itemCount;
                fontHeight3 = this.fontHeight;
                visible2 = this.visibleCount - 1;
                if (count3 > 0) {
                    // Skip disabled items, wrapping around to the top
                    while (!this.enabled[this.focusIndex]) {
                        // The same three-way step is repeated for each disabled item, so a
                        // disabled last item wraps the search back to the top.
                        if (this.focusIndex == count3 - 1) {
                            this.topIndex = this.focusIndex = 0;
                            this.scrollBarY = this.cursorY = 0;
                            this.scrollAccum = 0.0D;
                        } else if (this.focusIndex < visible2
                                || this.cursorY != visible2 * fontHeight3) {
                            ++this.focusIndex;
                            this.cursorY += fontHeight3;
                        } else {
                            ++this.focusIndex;
                            ++this.topIndex;
                            this.scrollAccum += this.scrollStep;
                            this.scrollBarY = (int) this.scrollAccum;
                        }
                    }
                }
            }
        }

        if (keyCode == Navigator.keyUp
                || Navigator.isKeypadEnabled() && keyCode == 50) {
            count2 = this.itemCount;
            fontHeight2 = this.fontHeight;
            rowLimit = this.visibleCount;
            if (count2 > 1 && !this.allDisabled) {
                // Up on the first item wraps to the last one: with 20 items and 5 rows of 20 px,
                // topIndex becomes 15, cursorY becomes 80 and the thumb moves to the bottom.
                if (this.focusIndex == 0) {
                    this.focusIndex = count2 - 1;
                    this.cursorY = (rowLimit - 1) * fontHeight2;
                    this.scrollBarY = this.contentHeight
                            - this.scrollBarHeight;
                    this.scrollAccum = (double) this.scrollBarY;
                    this.topIndex = count2 - rowLimit;
                } else if (this.cursorY != 0) {
                    --this.focusIndex;
                    this.cursorY -= fontHeight2;
                } else {
                    --this.focusIndex;
                    --this.topIndex;
                    this.scrollAccum -= this.scrollStep;
                    this.scrollBarY = (int) this.scrollAccum;
                }

                count3 = this.itemCount;
                fontHeight3 = this.fontHeight;
                visible2 = this.visibleCount;
                if (count3 > 0) {
                    // Skip disabled items, wrapping around to the bottom
                    while (!this.enabled[this.focusIndex]) {
                        if (this.focusIndex == 0) {
                            this.focusIndex = count3 - 1;
                            this.cursorY = (visible2 - 1) * fontHeight3;
                            this.scrollBarY = this.contentHeight
                                    - this.scrollBarHeight - 1;
                            this.scrollAccum = (double) this.scrollBarY;
                            this.topIndex = count3 - visible2;
                        } else if (this.cursorY != 0) {
                            --this.focusIndex;
                            this.cursorY -= fontHeight3;
                        } else {
                            --this.focusIndex;
                            --this.topIndex;
                            this.scrollAccum -= this.scrollStep;
                            this.scrollBarY = (int) this.scrollAccum;
                        }
                    }
                }
            }
        }

        if (keyCode == Navigator.keyFire
                || Navigator.isKeypadEnabled() && keyCode == 53) {
            // In modes 1 and 2 fire only changes check marks and returns without notifying the
            // listener.
            switch (this.mode) {
                case 1:
                    this.setChecked(this.getSelectedIndex(), true);
                    return;
                case 2:
                    if (this.checked[this.getSelectedIndex()]) {
                        this.setChecked(this.getSelectedIndex(), false);
                    } else {
                        this.setChecked(this.getSelectedIndex(), true);
                    }

                    return;
                default:
                    this.listener.onCommand(okCommand, this);
            }
        }

    }

    /**
     * A held key repeats the same single step as a press.
     */
    final void handleRepeat(int keyCode) {
        this.handleKey(keyCode);
    }

    private void setItems(String[] items, Image[] images, boolean[] enabledFlags,
                          boolean[] checkedFlags) {
        // With itemCount set to 0, createFlags returns null for both flag arrays.
        if (items == null) {
            this.itemCount = 0;
            this.enabled = this.createFlags(true);
            this.checked = this.createFlags(false);
            this.createIcons();
        } else {
            this.itemCount = items.length;
        }

        this.items3 = items;
        // Supplied arrays are used only when their length matches itemCount; otherwise defaults
        // are built, with no icons and every item enabled.
        if (images != null && images.length == this.itemCount) {
            this.icons = images;
        } else {
            this.createIcons();
        }

        if (enabledFlags != null && enabledFlags.length == this.itemCount) {
            this.enabled = enabledFlags;
            int disabledCount = 0;

            for (int i = 0; i < enabledFlags.length; ++i) {
                if (!enabledFlags[i]) {
                    ++disabledCount;
                }
            }

            // An empty flags array also counts as all disabled, since 0 disabled entries equals
            // its length of 0.
            if (disabledCount == enabledFlags.length) {
                this.allDisabled = true;
            } else {
                this.allDisabled = false;
            }
        } else {
            this.enabled = this.createFlags(true);
        }

        if (checkedFlags != null && checkedFlags.length == this.itemCount
                && this.mode != 3) {
            // In mode 1 a supplied checked array is overwritten in place so that only item 0 stays
            // checked. append passes its copy this way, so appending to such a list moves the
            // check back to the first item.
            if (this.mode == 1) {
                for (int i = 0; i < this.itemCount; ++i) {
                    checkedFlags[i] = false;
                }

                checkedFlags[0] = true;
            }

            this.checked = checkedFlags;
        } else {
            this.checked = this.createFlags(false);
            if (this.mode == 1) {
                this.setChecked(0, true);
            }
        }

        // Every change to the items ends here, which recomputes the layout and moves focus back to
        // the first enabled item.
        this.onMetricsChanged();
    }

    public final void append(String text, Image image) {
        int count = this.itemCount;
        // A null text is ignored and a null image just means no icon. Existing flags are copied
        // across so they survive the rebuild, and the new item starts enabled and unchecked.
        if (text != null) {
            String[] newItems = new String[count + 1];
            Image[] icons = new Image[count + 1];
            boolean[] enabled = new boolean[count + 1];
            boolean[] checked = new boolean[count + 1];

            for (int i = 0; i < count; ++i) {
                newItems[i] = this.items3[i];
                icons[i] = this.icons[i];
                enabled[i] = this.enabled[i];
                checked[i] = this.checked[i];
            }

            newItems[count] = text;
            icons[count] = image;
            enabled[count] = true;
            checked[count] = false;
            this.setItems(newItems, icons, enabled, checked);
        }

    }

    public final int getSelectedIndex() {
        // Returns -1 for an empty list, and also when focus was parked because every item is
        // disabled.
        return this.itemCount > 0 ? this.focusIndex : -1;
    }

    public final String getString(int index) {
        // Returns null for any index outside 0 to itemCount - 1.
        return index >= 0 && index < this.itemCount ? this.items3[index] : null;
    }

    public final void reset() {
        // Passing all nulls empties the list through the same setItems path.
        this.setItems((String[])null, (Image[])null, (boolean[])null,
                (boolean[])null);
    }

    private void setChecked(int index, boolean value) {
        int count = this.itemCount;
        if (index >= 0 && index < count) {
            // The cases fall through: mode 1 clears every mark and then falls into case 2, which
            // sets the one index; mode 2 sets only that index, and any other mode changes nothing.
            // An out-of-range index is ignored.
            switch (this.mode) {
                case 1:
                    for (int i = 0; i < count; ++i) {
                        this.checked[i] = false;
                    }
                case 2:
                    this.checked[index] = value;
                case 3:
                default:
            }
        }
    }
}
