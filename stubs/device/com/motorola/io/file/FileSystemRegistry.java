// Compile-time stand-in of the vendor API com.motorola.io.file.FileSystemRegistry: never in the MIDlet jar, never at run time
// (the build deletes it from target/classes, since Navigator.init probes these classes with Class.forName).
package com.motorola.io.file;

public class FileSystemRegistry {
    public static java.util.Enumeration listRoots() {
        return new java.util.Vector().elements();
    }
}
