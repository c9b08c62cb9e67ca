// Compile-time stand-in of the vendor API com.motorola.io.file.FileConnection: never in the MIDlet jar, never at run time
// (the build deletes it from target/classes, since Navigator.init probes these classes with Class.forName).
package com.motorola.io.file;

public interface FileConnection extends javax.microedition.io.Connection {
    /**
     * Only list is declared; the vendor FileConnection has many more methods.
     */
    java.util.Enumeration list(String filter, boolean includeHidden) throws java.io.IOException;
}
