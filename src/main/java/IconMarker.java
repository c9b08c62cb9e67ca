import javax.microedition.lcdui.Image;

/**
 * Represents an expand/collapse icon beside a folder entry. Used for
 * drawing tree navigation controls.
 */
final class IconMarker {

    Image icon;
    int x;
    int y;

    /**
     * parent is accepted but not stored.
     */
    IconMarker(FileBrowser parent, Image icon, int x, int y) {
        this.icon = icon;
        this.x = x;
        this.y = y;
    }
}
