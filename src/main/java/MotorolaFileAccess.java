/*
 * Implements FileAccess over the com.motorola.io FileConnection API. open keeps one read-only
 * connection, list enumerates that connection's entries, and listRoots asks the registry for
 * device roots. list needs a successful open first, and close releases the connection. Failures
 * are printed to System.err and reported as false or an empty array rather than thrown. Both
 * listing methods copy a Vector into a String array, and list passes it through
 * StringUtils.sortPaths.
 */
import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

final class MotorolaFileAccess implements FileAccess {
	private FileConnection connection;

	public final boolean close() {
		boolean success = true;
		try {
			// If open was never called or it failed, connection is null, and the
			// NullPointerException is caught, so close returns false.
			this.connection.close();
			this.connection = null;
		} catch (Exception e) {
			success = false;
			System.err.println(new StringBuffer().append(
					"Close connection failed: ").append(e.getMessage())
					.toString());
		}
		return success;
	}

	public final boolean open(final String path, final int mode) {
		boolean success = true;
		try {
			this.connection = ((FileConnection) Connector.open(new StringBuffer().append("file:///")
					.append(path).toString(), Connector.READ));
		} catch (Exception e) {
			this.connection = null;
			success = false;
			System.err.println(new StringBuffer().append(
					"Open connection '").append(path).append("' failed: ")
					.append(e.getMessage()).toString());
		}
		return success;
	}

	public final String[] list(final String filter, final boolean option) {
		Object entries = new String[0];
		// With no open connection, list returns a sorted empty array.
		if (this.connection == null) {
			System.err.println("List failed: connection is null ");
			return StringUtils.sortPaths((String[]) entries, false, true, true);
		}
		Object list = new Vector();
		try {
			Enumeration e = this.connection.list(filter, true);
			while (e.hasMoreElements()) {
				((Vector) list).addElement(e.nextElement());
				continue;

			}
		} catch (Exception ex) {
			System.err.println(new StringBuffer().append(
					"Can't list the directory: ").append(
					ex.getMessage()).toString());
		}
		// If enumeration throws midway, the entries collected before the failure are still
		// returned and sorted.
		entries = new String[((Vector) list).size()];
		((Vector) list).copyInto((Object[]) entries);
		((Vector) list).removeAllElements();
		return StringUtils.sortPaths((String[]) entries, false, true, true);
	}

	public final String[] listRoots() {
		Vector roots =new Vector();
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				// A failing root lookup is swallowed, so the roots gathered so far, possibly none,
				// are returned.
				roots.addElement((String) e.nextElement());
			}
		} catch (Exception ex) {
		}
		String[] result = new String[roots.size()];
		roots.copyInto(result);
		roots.removeAllElements();
		return result;
	}
}
