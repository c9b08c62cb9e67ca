/*
 * A system text box that edits a TextFieldItem's text. It opens with the owner's current value. Ok
 * stores the typed text in editedValue and passes it to setValue. Both commands then return to the
 * previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextFieldEditor extends TextBox implements CommandListener {
    private Command okCommand;
    private Command backCommand;
    private TextFieldItem owner;

    TextFieldEditor(TextFieldItem item, String label, String text, int maxLength, int constraints, TextFieldItem owner) {
        super(label, text, maxLength, constraints);
        this.owner = owner;
        // Command types 4 and 2 are Command.OK and Command.BACK, both at priority 1.
        this.okCommand = new Command("Ok", 4, 1);
        this.backCommand = new Command("Back", 2, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        // This replaces the text argument, so the box always opens with owner.value.
        this.setString(this.owner.value);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            this.owner.editedValue = this.getString();
            this.owner.setValue(this.owner.editedValue);
        }

        Navigator.showScreen(Navigator.getPreviousDisplayable());
    }
}
