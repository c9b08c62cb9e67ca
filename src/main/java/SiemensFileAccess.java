import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

final class SiemensFileAccess implements FileAccess {
	private FileConnection connection;

	public final boolean close() {
		boolean success = true;
		try {
			// Calling close without a successful open hits a null connection; the exception is
			// caught and false is returned.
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
		} catch (java.lang.Exception e) {
			this.connection = null;
			success = false;
			System.err.println(new StringBuffer().append(
					"Open connection '").append(path).append("' failed: ")
					.append(e.getMessage()).toString());
		}
		return success;
	}

	public final String[] list(final String filter, final boolean option) {
		String[] entries = new String[0];
		if (this.connection != null) {
			Vector list = new Vector();
			try {
				Enumeration e = this.connection.list(filter, true);
				while (e.hasMoreElements()) {
					list.addElement(e.nextElement());
					continue;

				}
				// The copy sits inside the try, so an enumeration failure leaves entries empty
				// instead of returning a partial list.
				entries = new String[list.size()];
				list.copyInto(entries);
				list.removeAllElements();
			} catch (java.lang.Exception e) {
				System.err.println(new StringBuffer().append(
						"Can't list the directory: ").append(e.getMessage())
						.toString());
			}
		} else {
			// A missing connection still yields a sorted empty array, returned below.
			System.err.println("List failed: connection is null ");
		}
		return StringUtils.sortPaths(entries, false, true, true);
	}

	public final String[] listRoots() {
		Vector roots = new Vector();
		try {
			// Any error reading the roots is swallowed, and the roots read so far are returned.
			Enumeration e = FileSystemRegistry.listRoots();
			while (e.hasMoreElements()) {
				roots.addElement((String) e.nextElement());
			}
		} catch (Exception e) {
		}
		String[] result = new String[roots.size()];
		roots.copyInto(result);
		roots.removeAllElements();
		return result;
	}
}
