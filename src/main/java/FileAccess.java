public interface FileAccess {
	String[] tokenize(String filter, boolean option);
	String[] getItems();
	boolean accepts(String path, int mode);
	boolean isVisible();
}
