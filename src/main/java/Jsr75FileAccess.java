// File access through JSR-75 (javax.microedition.io.file): the standard twin of MotorolaJsr75FileAccess.
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Holds at most one connection: open replaces it, list reads through it and close releases it.
 */
public final class Jsr75FileAccess implements FileAccess {
    private FileConnection connection;

    public final boolean close() {
        try {
            // Without a preceding successful open, connection is null; the resulting exception is
            // caught and close returns false.
            connection.close();
            connection = null;
            return true;
        } catch (Exception e) {
            System.err.println("Close connection failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean open(String path, int mode) {
        try {
            connection = (FileConnection) Connector.open("file:///" + path, Connector.READ);
            return true;
        } catch (Exception e) {
            // A failed open clears the field, so a later list logs the failure and returns an
            // empty array.
            connection = null;
            System.err.println("Open connection '" + path + "' failed: " + e.getMessage());
            return false;
        }
    }

    public final String[] list(String filter, boolean option) {
        Vector list = new Vector();
        if (connection == null) {
            System.err.println("List failed: connection is null ");
        } else {
            try {
                // true includes hidden entries; option is not used.
                for (Enumeration e = connection.list(filter, true); e.hasMoreElements(); ) list.addElement(e.nextElement());
            } catch (Exception e) {
                System.err.println("Can't list the directory: " + e.getMessage());
            }
        }
        String[] entries = new String[list.size()];
        list.copyInto(entries);
        // Sorted by StringUtils.sortPaths; no connection or a failed listing gives an empty array.
        return StringUtils.sortPaths(entries, false, true, true);
    }

    public final String[] listRoots() {
        Vector roots = new Vector();
        try {
            // A failure keeps the roots gathered so far, possibly none.
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) roots.addElement(e.nextElement());
        } catch (Exception e) {
        }
        String[] result = new String[roots.size()];
        roots.copyInto(result);
        return result;
    }
}
