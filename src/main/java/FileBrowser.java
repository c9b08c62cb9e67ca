/*
 * Shows entries as an indented tree of rows, where each entry is keyed by its name plus its parent
 * path and directory names end in "/". addEntries and removeEntry edit one flat array. paintBody
 * resets the per-frame state and walks that array recursively from the root path "". The walk
 * rebuilds rowPaths, the full path of each drawn row in drawing order, and counts the rows.
 * handleKey and getCurrentPath read rowPaths and selectedIndex, so they only act after at least
 * one paint has drawn a row; pressing fire on a collapsed entry expands it and passes okCommand to
 * the listener.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends MenuCanvas {

    /**
     * Shared by every instance; it is added in the constructor and handed to the listener each
     * time fire expands an entry.
     */
    public static final Command2 okCommand = new Command2("OK", 7);
    
    /**
     * Flat array of PathEntry objects for the whole tree; siblings are drawn in the order they sit
     * here, because collectByPath keeps list order.
     */
    private Object[] entries = null;
    /**
     * Y of the row being drawn; as a field it carries across recursive drawEntries calls, so
     * sibling rows continue below an expanded folder's children.
     */
    private int rowTop = 0;
    /**
     * Extra pixels added per nesting level on top of one fontHeight.
     */
    private int indent = 10;
    /**
     * Rows drawn in the current walk; compared with selectedIndex to pick the highlighted row and
     * to bound downward movement.
     */
    private int itemCount;
    /**
     * Index into rowPaths of the highlighted row.
     */
    private int selectedIndex = 0;
    private int scrollY = 0;
    private int scrollX = 0;
    private int scrollStep;
    /**
     * Expand/collapse icons gathered during the walk; every drawEntries call, nested ones
     * included, paints all markers gathered so far after its own rows.
     */
    private Object[] markers = null;
    /**
     * Y of the highlighted row at the last paint; handleKey compares it with the visible height to
     * decide when to scroll.
     */
    private int highlightY;
    /**
     * Holds parent plus name for each drawn row, in drawing order; stays null until a paint draws
     * at least one row.
     */
    private Object[] rowPaths = null;
    /**
     * Only increased during a walk and reset to 0 after it, so once an expanded folder has been
     * descended into, later rows in the same paint also see a non-zero depth.
     */
    private int depth = 0;

    /**
     * Creates a new FileBrowser with the given title.
     */
    public FileBrowser(String title) {
        super.setTitle(title);
        this.addCommand(FileBrowser.okCommand);
    }

    /**
     * Adds directory entries to this browser.
     */
    public final void addEntries(String[] names, String parentPath, Image[] icons) {
        // A null name list or parent path adds nothing.
        if (names == null || parentPath == null) {
            return;
        }
        int len = names.length;
        for (int i = 0; i < len; i++) {
            // Icons run parallel to names, so a non-null icons array must be at least as long as
            // names.
            Image icon = (icons == null) ? null : icons[i];
            String name = names[i];
            if (name == null || parentPath == null) {
                continue;
            }
            // New entries start collapsed.
            PathEntry entry = new PathEntry(this, name, parentPath, icon, false);
            // An entry with the same name and parent is skipped, so adding a listing again keeps
            // the existing entry and its expanded state.
            if (indexOfEntry(this.entries, name, parentPath) == -1) {
                this.entries = MenuCanvas.append(this.entries, entry);
            }
        }
    }

    /**
     * Recursively removes an entry and its children.
     */
    private void removeEntry(String name, String dirPath) {
        if (name == null || dirPath == null) {
            return;
        }
        int idx = indexOfEntry(this.entries, name, dirPath);
        if (idx == -1) {
            return;
        }

        // If directory, remove children first
        if (name.endsWith("/")) {
            String fullPath = dirPath + name;
            Object[] children = collectByPath(this.entries, fullPath);
            if (children != null) {
                int len = children.length;
                for (int i = 0; i < len; i++) {
                    PathEntry child = (PathEntry) children[i];
                    // Recursing removes grandchildren before their parent.
                    removeEntry(child.name, fullPath);
                }
            }
        }

        // The entry itself is dropped after its descendants.
        this.entries = MenuCanvas.removeAt(this.entries, idx);
    }

    /**
     * Returns the currently selected path including parent, or null if
     * nothing has been drawn yet.
     */
    public final String getCurrentPath() {
        if (this.rowPaths != null) {
            // The row order is the one from the last paint, so the result matches what is on
            // screen.
            return (String) this.rowPaths[this.selectedIndex];
        }
        return null;
    }

    /**
     * Removes the children of the selected folder.
     */
    public final void removeSelectedChildren() {
        String currentPath = null;
        String selectedName = null;

        if (this.rowPaths != null) {
            currentPath = (String) this.rowPaths[this.selectedIndex];
            // Searching from length-2 skips a directory's trailing slash: "root/a/" gives slash 4
            // and name "a/"; a path with no earlier slash is taken whole.
            int slash = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (slash != -1) {
                selectedName = currentPath.substring(slash + 1);
            } else {
                selectedName = currentPath;
            }
        }

        // Directories end with "/", so treat them as folders
        if (selectedName.endsWith("/")) {
            // The full path of the selected folder equals the parent path stored in its children.
            String fullPath = getCurrentPath();
            Object[] children = collectByPath(this.entries, fullPath);
            if (children != null) {
                int len = children.length;
                for (int i = 0; i < len; i++) {
                    PathEntry child = (PathEntry) children[i];
                    removeEntry(child.name, fullPath); // recursive
                }
            }
        }
    }

    /**
     * Draws the full folder/file tree inside the browser.
     */
    final void paintBody(Graphics g, int x, int y) {
        g.setFont(super.itemFont);
        g.setColor(Navigator.getTheme().itemRgb);
        // The scroll step is refreshed from the font on every paint.
        this.scrollStep = super.fontHeight;

        // rowPaths and markers are rebuilt from scratch by the walk below, so a row removed from
        // entries also disappears from selection.
        this.itemCount = 0;
        this.rowPaths = null;
        this.markers = null;

        // Top-level entries must have the parent "" to be reached; x starts 5 pixels in, shifted
        // by the horizontal scroll.
        drawEntries(g, 5 + this.scrollX, this.scrollY, "");
        // The walk leaves the stroke dotted, so solid is restored for later drawing.
        g.setStrokeStyle(Graphics.SOLID);
        this.depth = 0;
    }

    /**
     * Handles navigation and selection key events.
     */
    final void handleKey(int keyCode) {
        // Keys are ignored until a paint has drawn at least one row.
        if (this.rowPaths == null) {
            return;
        }

        // Scroll down / move selection down
        if (keyCode == Navigator.keyDown || (Navigator.isKeypadEnabled() && keyCode == '8')) {
            // Scrolls once the highlight is within two rows of the bottom, e.g. height 200 and
            // fontHeight 20 scroll when highlightY exceeds 160, and only when a next row exists.
            if (this.highlightY > this.contentHeight - 2 * super.fontHeight
                    && this.selectedIndex < this.itemCount - 1) {
                this.scrollY -= this.scrollStep;
            }
            if (this.selectedIndex < this.itemCount - 1) {
                this.selectedIndex++;
            }
        } // Scroll up / move selection up
        else if (keyCode == Navigator.keyUp || (Navigator.isKeypadEnabled() && keyCode == '2')) {
            // Scrolls back only while scrolled down and the highlight sits in the top row.
            if (this.scrollY < 0 && this.highlightY < super.fontHeight) {
                this.scrollY += this.scrollStep;
            }
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            }
        } // Move right
        else if (keyCode == Navigator.keyRight || (Navigator.isKeypadEnabled() && keyCode == '6')) {
            if (this.scrollX < this.scrollStep) {
                // Right shifts the drawing origin one step left to reveal wider rows.
                this.scrollX -= this.scrollStep;
            } else {
                this.scrollX = 0;
            }
        } // Move left
        else if (keyCode == Navigator.keyLeft || (Navigator.isKeypadEnabled() && keyCode == '4')) {
            // Left stops once the origin is back at 0.
            if (this.scrollX < 0) {
                this.scrollX += this.scrollStep;
            }
        } // Select / toggle expand
        else if (keyCode == Navigator.keyFire || (Navigator.isKeypadEnabled() && keyCode == '5')) {
            // Handle expand/collapse
            String selectedParent = "";
            String selectedName = "";

            String currentPath = (String) this.rowPaths[this.selectedIndex];
            // Splits the path into parent and name: "root/a/file" gives "root/a/" and "file"; a
            // top-level "a/" gives "" and "a/".
            int slash = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (slash != -1) {
                selectedParent = currentPath.substring(0, slash + 1);
                selectedName = currentPath.substring(slash + 1);
            } else {
                selectedName = currentPath;
            }
            int selIdx = indexOfEntry(this.entries, selectedName, selectedParent);
            if (selIdx != -1) {
                PathEntry selectedEntry = (PathEntry) this.entries[selIdx];

                // Fire toggles any entry, files included, but the listener hears only expansions,
                // not collapses.
                if (selectedEntry.expanded) {
                    selectedEntry.expanded = false;
                } else {
                    selectedEntry.expanded = true;
                    listener.onCommand(FileBrowser.okCommand, this);
                }
                this.entries[selIdx] = selectedEntry;
            }
        }
    }

    final void handleRepeat(int keyCode) {
        // Held keys repeat the same action as single presses.
        this.handleKey(keyCode);
    }

    /**
     * Recursively draws entries (folders/files) with icons, indentation, etc.
     */
    private void drawEntries(Graphics g, int startX, int startY, String dirPath) {
        // Leaves one fontHeight left of the text for connector lines and markers.
        int textX = startX + super.fontHeight;
        this.rowTop = startY;

        // Direct children of dirPath, in entries order; none means nothing is drawn.
        Object[] entriesInDir = collectByPath(this.entries, dirPath);
        if (entriesInDir == null) {
            return;
        }
        // Kept across rows: an entry without an icon reuses the last icon width
        int iconOffsetX = 0;

        int len = entriesInDir.length;
        for (int i = 0; i < len; i++) {
            PathEntry rawEntry = (PathEntry) entriesInDir[i];
            String caption = rawEntry.name;

            // Only one entry in the whole tree
            if (this.entries.length == 1) {
                if (rawEntry.icon != null) {
                    // Draw icon aligned by center
                    DarkTheme.drawThemedImage(g, rawEntry.icon, startX,
                            this.rowTop + (super.fontHeight / 2), 6);
                    iconOffsetX = rawEntry.icon.getWidth();
                }

                // Highlight selected row
                this.highlightY = this.rowTop;
                Navigator.getTheme().drawGradientRect(g, startX + iconOffsetX + 2, this.highlightY,
                        super.itemFont.stringWidth(caption), super.fontHeight, true,
                        Navigator.getTheme().cursorFillRgb1, Navigator.getTheme().cursorFillRgb2);

                g.setColor(Navigator.getTheme().itemPasteRgb);
                // A directory's "/" becomes a space on screen, e.g. "docs/" shows as "docs ".
                DarkTheme.drawOutlinedString(g, (caption.endsWith("/")
                        ? caption.replace('/', ' ') : caption),
                        startX + iconOffsetX + 2, this.rowTop + 2, 0);
                this.rowPaths = MenuCanvas.append(this.rowPaths,
                        rawEntry.parent + caption);
                return;
            }
            // Multi-entry case (tree view)
            else if (rawEntry.icon != null) {
                // Draw icon with offset
                DarkTheme.drawThemedImage(g, rawEntry.icon, textX,
                        this.rowTop + (super.fontHeight / 2), 6);
                iconOffsetX = rawEntry.icon.getWidth();
            }

            // iconOffsetX keeps its last value, so an entry without an icon after one with an icon
            // is shifted by that width too.
            textX += iconOffsetX;
            // The row is recorded before itemCount grows, so rowPaths[itemCount] is this row and
            // rowPaths[selectedIndex] is the highlighted one.
            this.rowPaths = MenuCanvas.append(this.rowPaths, rawEntry.parent + caption);

            // Highlight current selection
            if (this.selectedIndex == this.itemCount) {
                this.highlightY = this.rowTop;
                // The previous row left a dotted stroke, so the highlight is drawn solid.
                g.setStrokeStyle(Graphics.SOLID);
                Navigator.getTheme().drawGradientRect(g, textX, this.highlightY,
                        super.itemFont.stringWidth(caption), super.fontHeight, true,
                        Navigator.getTheme().cursorFillRgb1, Navigator.getTheme().cursorFillRgb2);

                g.setColor(Navigator.getTheme().itemPasteRgb);
            } else {
                g.setColor(Navigator.getTheme().itemRgb);
            }

            // Draw name
            DarkTheme.drawOutlinedString(g, (caption.endsWith("/")
                    ? caption.replace('/', ' ') : caption),
                    textX, this.rowTop + 2, 0);

            // Draw connecting line
            g.setColor(Navigator.getTheme().lineRgb);
            g.setStrokeStyle(Graphics.DOTTED);

            this.itemCount++;

            // Draw tree connectors
            if (this.depth != 0 || len != 1) {
                g.drawLine(textX - super.fontHeight - iconOffsetX, this.rowTop + super.fontHeight / 2,
                        textX - iconOffsetX, this.rowTop + super.fontHeight / 2);
            }

            // Draw parent link for first child
            if (i == 0 && this.depth > 0) {
                g.drawLine(textX - super.fontHeight - iconOffsetX, this.rowTop + super.fontHeight / 2,
                        textX - super.fontHeight - iconOffsetX, this.rowTop - 2);
            }

            // Draw parent link for last child
            if (i == len - 1) {
                g.drawLine(textX - super.fontHeight - iconOffsetX, startY + super.fontHeight / 2,
                        textX - super.fontHeight - iconOffsetX, this.rowTop + super.fontHeight / 2);
            }

            textX = startX + super.fontHeight;
            // Advances one row; nested calls continue from here because rowTop is shared.
            this.rowTop += super.fontHeight;

            // Expand directories recursively
            if (rawEntry.expanded) {
                // Children of "docs/" at the root carry the parent "docs/", so dirPath plus
                // caption is their parent path.
                String subDir = dirPath + caption;
                this.depth++;
                Object[] children = collectByPath(this.entries, subDir);
                if (children != null) {
                    g.drawLine(textX - super.fontHeight, startY + super.fontHeight / 2,
                            textX, startY + super.fontHeight / 2);
                    // Icon index 5 marks an expanded folder; y is 3 pixels below the folder row's
                    // top, since rowTop has already moved to the next row, e.g. rowTop 60 and
                    // fontHeight 20 give 43.
                    this.markers = append(this.markers,
                            new IconMarker(this, Navigator.getKeyIcons()[5], textX - super.fontHeight - 4,
                                    this.rowTop - super.fontHeight + 3));
                }
                // Each level starts fontHeight plus indent further right, e.g. 20 + 10 = 30
                // pixels.
                this.drawEntries(g, textX + this.indent, this.rowTop, subDir);
                textX = startX + super.fontHeight;
            } // Collapsed folder: draw its marker
            else {
                // A collapsed entry gets index-4 marker only when children are already loaded.
                Object[] children = collectByPath(this.entries, dirPath + caption);
                if (children != null) {
                    g.drawLine(textX - super.fontHeight, startY + super.fontHeight / 2,
                            textX, startY + super.fontHeight / 2);
                    this.markers = append(this.markers,
                            new IconMarker(this, Navigator.getKeyIcons()[4], textX - super.fontHeight - 4,
                                    this.rowTop - super.fontHeight + 3));
                }
            }
        }

        // Draw the expand/collapse markers
        if (this.markers != null) {
            len = this.markers.length;
            for (int i = 0; i < len; i++) {
                IconMarker marker = (IconMarker) this.markers[i];
                DarkTheme.drawThemedImage(g, marker.icon, marker.x, marker.y, 0);
            }
        }
    }

    /**
     * Collects entries matching a given parent path.
     */
    private Object[] collectByPath(Object[] list, String parentPath) {
        // Returns null rather than an empty array when nothing matches, so callers test for null.
        if (parentPath == null || list == null) {
            return null;
        }

        Object[] result = null;
        int len = list.length;

        for (int i = 0; i < len; i++) {
            PathEntry e = (PathEntry) list[i];
            // Matching is exact, so "docs" and "docs/" are different parents.
            if (e.parent.equals(parentPath)) {
                result = MenuCanvas.append(result, e);
            }
        }

        return result;
    }

    /**
     * Finds index of an entry by name and parent path.
     */
    private static int indexOfEntry(Object[] list, String name, String parentPath) {
        if (list == null || name == null || parentPath == null) {
            return -1;
        }
        int len = list.length;
        for (int i = 0; i < len; i++) {
            PathEntry e = (PathEntry) list[i];
            // Name and parent together identify an entry; the first match wins.
            if (e.name.equals(name) && e.parent.equals(parentPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Resets scroll positions and selection.
     */
    final void onMetricsChanged() {
        // rowPaths keeps its old rows until the next paint rebuilds them.
        this.selectedIndex = 0;
        this.scrollY = 0;
        this.scrollX = 0;
    }

    final void onShow() {
    }
}
