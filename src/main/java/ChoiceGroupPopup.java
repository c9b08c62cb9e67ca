/*
 * Full-screen list that, on any command, checks the chosen entry in the originating ChoiceGroup
 * and returns to the previous screen.
 */
import javax.microedition.lcdui.Image;

final class ChoiceGroupPopup extends ChoiceList implements CommandListener2 {

	private ChoiceGroup choiceGroup;

    ChoiceGroupPopup(ChoiceGroup previous, ChoiceGroup choiceGroup, String title, String[] labels, Image[] icons) {

	super(title, 3, labels, icons);

	this.choiceGroup = choiceGroup;

	// Routes this list's commands to its own onCommand.
	this.listener = this;

    }

    public final void onCommand(Command2 c, MenuCanvas m) {
    		choiceGroup.setChecked(this.getSelectedIndex(), true);
	    Navigator.showScreen(Navigator.getPreviousDisplayable());
    }

}
