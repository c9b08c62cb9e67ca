/*
 * Implements FileAccess over the MIDP record store. listRoots reports the single root "RMS/", list
 * returns the names of the suite's record stores, and open turns a path into a store name by
 * deleting "RMS/" and opens that existing store. close releases it.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

final class RecordStoreAccess implements FileAccess {
	private RecordStore recordStore;
	private String storeName = "";

	private ByteArrayOutputStream buffer = null;

	public final boolean close() {
		boolean success = true;
		// With no store open, close does nothing and reports success.
		if (!(this.recordStore == null)) {
			try {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
			} catch (Exception e) {
				success = false;
				System.err.println(new StringBuffer().append(
						"Close connection failed: ").append(e.getMessage())
						.toString());
			}
		}
		return success;
	}

	public final boolean open(final String path, int mode) {
		this.storeName = path;
		boolean success = true;
		try {
			// For example "RMS/maps" gives the store name "maps", and "RMS/" alone gives an empty
			// name.
			this.storeName = StringUtils.replaceSubstring(
					this.storeName, "RMS/", "");
			// An empty name means the root itself, so open succeeds without opening any store.
			if (this.storeName.equals("")) {
				return true;
			}
			// Passing false means a store that does not exist yet is not created, and opening it
			// fails.
			this.recordStore =RecordStore.openRecordStore(this.storeName, false);
		} catch (Exception e) {
			this.recordStore = null;
			success = false;
			System.err.println(new StringBuffer().append(
					"Open connection '").append(path).append("' failed: ")
					.append(e.getMessage()).toString());
		}
		return success;
	}

	public final String[] list(final String filter, final boolean option) {
		// If the listing throws, this single empty name is what gets sorted and returned.
		String[] names = { "" };
		try {
			names = RecordStore.listRecordStores();
		} catch (Exception e) {
			System.err.println(new StringBuffer().append(
					"Can't list the directory: ").append(e.getMessage())
					.toString());
		}
		return StringUtils.sortPaths(names, false, true, true);
	}

	public final String[] listRoots() {
		return new String[] { "RMS/" };
	}
}
