import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Scrollable list model 
public final class ScrollList {

    int contentWidth;   // Total width needed to display all content
    int contentHeight;  // Total height needed for all items
    int gap = 6;
    String[] items;             // List items
    Image[] images = null;      // Corresponding icons

    int visibleItems;           // Number of items that can be displayed at once

    // --- Positioning ---
    int horizontalOffset; // Current X offset (for centered or custom alignment)
    int verticalOffset;   // Current Y offset (for centered vertical alignment)

    int topIndex;                       // First visible item index
    int selectedPos;                    // Currently selected index

    int scrollPos;                      // Current scroll Y position
    int thumbY;                         // Y position of the scrollbar thumb

    int thumbHeight;
    private int minThumbHeight = 15;    // Lower bound for thumbHeight

    double scrollFraction;              // Fractional scroll progress
    double itemSpacing;                 // Scroll step per item
    Font font;                          // Font used for drawing text
    int lineHeight;                     // Height of a single line of text
    private int maxWidth;               // Maximum allowed width of the list
    private int maxHeight;              // Maximum allowed height of the list
    private int visibleCount;           // Theoretical number of visible items
    private int visibleHeight;          // Height (in pixels) that can display items
    ColorTheme themeRef = null;

    // Constructor
    public ScrollList(String[] items, Image[] images, int width, int height) {
        this.themeRef = Navigator.getTheme();
        this.maxWidth = width;
        this.maxHeight = height;

        // Font setup: system face, bold, medium size
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.lineHeight = this.font.getHeight();

        // No items are assigned here
        this.setItems(null, null);
    }

    // Calculate total height needed for all items (limited by visibleHeight)
    public final int getContentHeight() {
        int contentHeight = 0;

        if (this.items != null) {
            int itemCount = this.items.length;
            // Height is rows times lineHeight, capped at visibleHeight. visibleItems is set as a
            // side effect, and setItems relies on it for the thumb size.
            contentHeight += itemCount * this.lineHeight;

            // Cap total height to visible height
            if (contentHeight > this.visibleHeight) {
                contentHeight = this.visibleHeight;
            }

            // Record visible item count safely
            if (itemCount >= this.visibleCount) {
                this.visibleItems = this.visibleCount;
            } else {
                this.visibleItems = itemCount;
            }
        }

        return contentHeight;
    }

    // Assign new items and icons to the list, and recalculate sizes/positions
    public final void setItems(String[] newItems, Image[] newImages) {
        // null keeps the previous items and sizes.
        if (newItems == null) {
            return; // No items → skip setup
        }

        // Assign text items
        this.items = newItems;

        // Assign icon images (if provided and same length as items)
        if (newImages != null && newImages.length == this.items.length) {
            this.images = newImages;
        } else {
            // If no valid icons supplied, create a list of nulls to match items count
            if (this.items != null) {
                int count = this.items.length;
                if (count > 0) {
                    this.images = new Image[count];
                    for (int i = 0; i < count; i++) {
                        this.images[i] = null;     // no icon for this entry
                    }
                }
            }
        }

        // Recalculate visible item counts for current area size

        // Each visible area can only show so many items based on height
        int visibleHeightNeeded = this.maxHeight - 30; // Reserve small margin (top + bottom)
        // For example, maxHeight 320 and lineHeight 20 give (320 - 30) / 20 = 14 rows, minus 3 =
        // 11 rows, so visibleHeight is 220.
        this.visibleCount = visibleHeightNeeded / this.lineHeight;
        this.visibleCount -= 3; // Leave three rows spare
        this.visibleHeight = this.visibleCount * this.lineHeight;

        // Calculate total scrollable width
        int contentWidth = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                // Measure text width first
                int itemWidth = this.font.stringWidth(this.items[i]);

                // If item has a valid icon → measure it and add space for gap
                if (this.images[i] != null) {
                    int iconW = this.images[i].getWidth();
                    int iconH = this.images[i].getHeight();

                    // Only icons that fit the row are counted
                    if (iconW <= 30 && iconH <= this.lineHeight + 5) {
                        itemWidth += iconW + 4; // Add spacing between icon and text
                    }
                }

                // Keep the widest item as reference for total width
                if (itemWidth > contentWidth) {
                    contentWidth = itemWidth;
                }
            }
        }

        // Add some horizontal breathing room if valid
        if (contentWidth > 0) {
            // 30 px of padding is added, e.g. widest row 200 gives 230. The result is then kept
            // below maxWidth.
            contentWidth += 30;
        }

        // Clamp width to available max area width
        if (contentWidth > this.maxWidth) {
            contentWidth = this.maxWidth - 1;
        }
        this.contentWidth = contentWidth;

        // Calculate total vertical height (all visible items stacked)
        this.contentHeight = this.getContentHeight();

        // Reset scroll position and selection indices
        this.scrollPos = this.verticalOffset;
        this.thumbY = this.verticalOffset;
        this.selectedPos = 0;
        this.topIndex = 0;
        this.scrollFraction = 0.0;

        // Determine thumbHeight and the scroll step per item
        if (this.items != null) {
            int itemCount = this.items.length;
            if (itemCount > 0) {
                // The thumb is the content height less one line per hidden item. With 20 items, 11
                // visible and 20 px rows: 220 - 180 = 40. With 30 items it falls to -160, so it is
                // clamped to 15 and the spacing becomes (220 - 15) / 20 = 10.25.
                this.thumbHeight = this.contentHeight - this.lineHeight * (itemCount - this.visibleItems);

                // Clamp to the minimum and spread the remaining height over the hidden items
                if (this.thumbHeight <= this.minThumbHeight) {
                    this.thumbHeight = this.minThumbHeight;
                    this.itemSpacing = (double) (this.contentHeight - this.thumbHeight)
                            / (double) (itemCount - this.visibleItems + 1);
                } else {
                    // Standard spacing between items equals one text line
                    this.itemSpacing = this.lineHeight;
                }
            }
        }

        // Reset alignment/position (center both horizontally and vertically)
        this.setHorizontalPosition(-1000);
        this.setVerticalPosition(-1000);
    }

    /**
     * Adjusts the vertical position of this entry within its parent area.
     * @param position The vertical alignment to apply:
     *                 - TOP      → Align entry to the top
     *                 - BOTTOM   → Align entry to the bottom
     *                 - MIDDLE   → Align entry to the vertical center
     *                 - Custom value → Manually set the vertical pixel position
     */
    public final void setVerticalPosition(int position) {
        int availableHeight = this.contentHeight; // Total drawable height (current content height)

        // -4000, -5000 and -1000 are alignment codes; any other value is a pixel Y. With maxHeight
        // 320 and content 220, the middle gives 50.
        switch (position) {

            case -4000: // TOP alignment
                this.verticalOffset = 0;
                break;

            case -5000: // BOTTOM alignment
                this.verticalOffset = this.maxHeight - availableHeight;
                break;

            case -1000: // MIDDLE (Center) alignment
                this.verticalOffset = (this.maxHeight - availableHeight) / 2;
                break;

            default: // custom Y position
                this.verticalOffset = position;
                break;
        }

        // Mirror vertical offsets into working scroll positions
        this.scrollPos = this.verticalOffset;
        this.thumbY = this.verticalOffset;
    }

    /**
     * Adjusts the horizontal position of this entry within its parent area.
     * @param position The horizontal alignment to apply:
     *                 - LEFT   → Align entry to the left edge
     *                 - RIGHT  → Align entry to the right edge
     *                 - CENTER → Center entry horizontally
     *                 - Custom value → Manually set the horizontal pixel position
     */
    public final void setHorizontalPosition(int position) {
        // -2000, -3000 and -1000 are alignment codes; any other value is a pixel X.
        switch (position) {
            case -2000: // LEFT alignment
                this.horizontalOffset = 0;
                break;

            case -3000: // RIGHT alignment
                this.horizontalOffset = this.maxWidth - this.contentWidth;
                break;

            case -1000: // CENTER alignment
                this.horizontalOffset = (this.maxWidth - this.contentWidth) / 2;
                break;

            default: // custom X position
                this.horizontalOffset = position;
                break;
        }
    }
}
