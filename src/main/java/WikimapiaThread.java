/**
 * Runs the Wikimapia place search on its own thread for searchAll.
 */
final class WikimapiaThread extends Thread {
	public final void run() {
		PlaceSearch.searchWikimapia();
	}
}
