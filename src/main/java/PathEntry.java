import javax.microedition.lcdui.Image;

/**
 * Represents a single file or folder entry within a FileBrowser.
 *
 * Stores the entry's relative name, parent path, display icon, and expansion
 * state for tree-style navigation.
 */
final class PathEntry {

    String name;
    String parent;
    Image icon;
    boolean expanded;  // true if folder is expanded

    /**
     * parent and middleAlign are not stored. Every entry starts collapsed.
     */
    PathEntry(FileBrowser parent, String name, String parentPath, Image icon, boolean middleAlign) {
        this.name = name;
        this.parent = parentPath;
        this.icon = icon;
        this.expanded = false;
    }
}
