/**
 * Background thread whose run calls TileCache.refresh once and then ends.
 */
final class CacheRefreshThread extends Thread {
	CacheRefreshThread() {
		super();
	}

	public final void run() {
		TileCache.refresh();
	}
}
