/*
 * Holds a menu command's label, type and optional icon; the icon stays null with the two-argument
 * constructor.
 */
import javax.microedition.lcdui.Image;

public final class Command2 {

	String label;

	int type;

	Image icon = null;

	public Command2(String label, int type) {

		this.label = label;
		this.type = type;

	}


	public Command2(String label, Image icon, int type) {

		this.icon = icon;
		this.label = label;
		this.type = type;
	}

	public final String getLabel() {

	return label;

	}
}
