/*
 * A form item for one-line text entry. paintItem draws the label through a WrappedText, then a
 * framed box below it showing the value cut to fit with "...", with '*' in place of each character
 * under the password constraint. It returns the label height plus one font height. Fire, or '5'
 * when the keypad is enabled, opens a TextFieldEditor whose Ok writes the new value back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFieldItem extends FormItem {
    private WrappedText textView;
    private int maxLength;
    private int constraints;
    public String editedValue = "";

    public TextFieldItem(String label, String initialValue, int maxLength, int constraints) {
        super(label);
        this.maxLength = maxLength;
        this.constraints = constraints;
        setValue(initialValue);
        this.textView = new WrappedText(label);
        this.textView.setValueFont(this.labelFont);
    }

    final int paintItem(Graphics g, int x, int y, int width, int height, boolean selected) {
        int font_height = this.labelFont.getHeight();
        int gap = 0;
        int pos_y = 2;
        this.textView.setValue(this.label);
        this.textView.color = Navigator.getTheme().labelRgb;
        int header_height = this.textView.paintItem(g, x + 1, y + 2, width, height, selected);
        // With no label lines, the box starts 4 pixels down instead of 2, and a 2-pixel gap is
        // added to the selection frame.
        if (header_height == 0) {
            gap = 2;
            pos_y = 4;
        }

        int item_height = header_height + this.labelFont.getHeight();
        pos_y += header_height;
        int w = width - 8;
        int field_width = width - 7;
        g.setColor(Navigator.getTheme().entryFieldRgb);
        DarkTheme.fillRectThemed(g, x + 3, y + pos_y, field_width, font_height);
        g.setColor(Navigator.getTheme().entryFieldFrameRgb);
        g.drawRect(x + 3, y + pos_y, field_width, font_height);
        g.setFont(this.valueFont);
        g.setColor(Navigator.getTheme().entryFieldTextRgb);
        String text = this.value;
        Font fontq = this.valueFont;
        if (fontq.stringWidth(text) > w) {
            // cut the text to the field width and end it with "..."
            StringBuffer dots = new StringBuffer();
            char[] chars = text.toCharArray();

            dots.append("...");
            // The buffer starts as "..." and gains one character per pass. When its width reaches
            // w - 5, it is rebuilt as the first i characters followed by "...", so the shown text
            // keeps about as many characters as fitted beside the dots.
            for (int i = 0; i < text.length(); ++i) {
                if (fontq.stringWidth(dots.toString()) >= w - 5) {
                    dots.delete(0, dots.length());
                    dots.append(chars, 0, i);
                    dots.append("...");
                    break;
                }

                // 65536 is the password constraint: the text is masked
                if ((this.constraints & 65536) != 0) {
                    chars[i] = '*';
                }

                dots.append(chars[i]);
            }

            text = dots.toString();
        } else if ((this.constraints & 65536) != 0) {
            char[] stars = new char[text.length()];

            for (int i = 0; i < stars.length; ++i) {
                stars[i] = '*';
            }

            text = new String(stars);
        }

        DarkTheme.drawOutlinedString(g, text, x + 5, y + pos_y + 1, 0);
        if (selected) {
            // The selection frame is two nested rectangles, their height taken from the item
            // height plus 5 and the gap.
            font_height = item_height + 5 + gap;
            g.setColor(Navigator.getTheme().frameRgb);
            g.drawRect(x, y, width - 1, font_height);
            g.drawRect(x + 1, y + 1, width - 3, font_height - 2);
        }

        // The returned height leaves out the gap and the frame.
        return item_height;
    }

    final void handleKey(int keyCode) {
        // Any other key is ignored. The editor gets this item both as item and as owner.
        if (keyCode == Navigator.keyFire || Navigator.isKeypadEnabled() && keyCode == '5') {
            Navigator.showScreen(new TextFieldEditor(this, this.label, this.value, this.maxLength, this.constraints, this));
        }

    }

    final String getKind() {
        return "GUITextField";
    }
}
