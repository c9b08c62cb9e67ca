/**
 * Contract for browsing files: list roots, open a path, list its entries, close.
 */
public interface FileAccess {
	String[] list(String filter, boolean option);
	String[] listRoots();
	boolean open(String path, int mode);
	boolean close();
}
