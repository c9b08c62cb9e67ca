/**
 * Callback that receives a chosen command and the screen it came from.
 */
public interface CommandListener2 {

	public void onCommand(Command2 c, MenuCanvas menuCanvas);
	
	
	
	
	
	
	
}
