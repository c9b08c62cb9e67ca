public interface CommandListener2 {

	public void onCommand(Command2 c, MenuCanvas menuCanvas);
	
	public String[] tokenize(String originalString, boolean b);
	
	public String[] getItems();
	
	public boolean accepts(String text, int letters);
	
	
	public boolean isVisible();
	
	
}
