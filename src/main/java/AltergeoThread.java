/**
 * Runs the Altergeo place search on its own thread for searchAll.
 */
final class AltergeoThread extends Thread {
	public final void run() {
		PlaceSearch.searchAltergeo();
	}
}
