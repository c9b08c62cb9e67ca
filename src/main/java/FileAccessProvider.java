/*
 * Chooses one FileAccess implementation by probing for the file connection classes of several
 * device APIs, in a fixed order, and keeps the result in a static field so later calls return the
 * same object. The first class that loads decides the implementation. If none loads, record store
 * access is used instead.
 */
import java.util.Vector;

public final class FileAccessProvider {
	private static FileAccess provider = null;

	static {
		Vector v1;
		Vector v2;
		v1 = new Vector();
		v2 = new Vector();
	}

	/**
	 * Picks the file access implementation for the first connection API found
	 * on the device and caches it.
	 */
	public static FileAccess getFileAccess() {
		// Once chosen, the implementation is reused, so the device APIs are probed only once per
		// run.
		if (provider != null) {
			return provider;
		}
		final String[] classNames = { "javax.microedition.io.file.FileConnection",
				"com.motorola.io.file.FileConnection",
				"com.siemens.mp.io.file.FileConnection",
				"com.motorola.io.FileConnection" };

		provider = null;

		for (int i = 0; i < classNames.length; i++) {
			try {
				// After a match, later iterations skip the probe, so the earliest listed class
				// wins even if several exist.
				if (provider == null) {
					Class.forName(classNames[i]);
					switch (i) {
					case 0:
						provider = new Jsr75FileAccess();
						break;
					case 3:
						provider = new MotorolaFileAccess();
						break;
					case 1:
						provider = new MotorolaJsr75FileAccess();
						break;
					case 2:
						provider = new SiemensFileAccess();
						break;
					default:
						provider = new RecordStoreAccess();
					}
					continue;
				}
			} catch (Throwable e) {
				// Class.forName throws when the API is absent, and that throwable is swallowed so
				// the next name is tried.
				continue;
			}
		}

		if (provider == null) {
			provider = new RecordStoreAccess();
		}
		try {
			// Swaps in a fresh instance of the chosen class; if that fails, the already built
			// instance is kept.
			provider = (FileAccess) provider.getClass().newInstance();
		} catch (Throwable e) {
		}
		return provider;
	}
}
