/*
 * A form item that paints its text wrapped to the row width. On the first paint with non-empty
 * text it splits the text into lines and keeps them, then draws each line one font height below
 * the last, aligned left, right or centred. The height it returns is lineCount times the font
 * height. Null or empty text draws nothing and returns 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText extends FormItem {
    int color;
    private String text;
    private String[] lines;
    private int lineCount;
    private Font font;

    WrappedText(String text) {
        super("");
        this.color = Navigator.getTheme().textRgb;
        this.lineCount = 1;
        this.setValue(text);
        this.font = this.valueFont;
        this.text = this.value;
    }

    final int paintItem(Graphics g, int x, int y, int width, int height, boolean selected) {
        if (this.text != null && !this.text.equals("")) {
            if (this.lines == null) {
                // split the text into lines that fit the width, breaking at spaces, '-', '/' and '\n'
                Vector vector = new Vector();
                this.font = this.valueFont;
                this.font.getHeight();
                int lineStart = 0;
                int breakPos = 0;
                int lastCharPos = 0;
                // The width of one 'O' is held back as a margin on each line.
                int maxWidth = width - this.font.charWidth('O');
                char[] ch = this.text.toCharArray();
                int length = ch.length;

                for(int index = 0; index < length; ++index) {
                    boolean slash = false;
                    boolean lineBreak = false;
                    boolean space = false;
                    if (ch[index] == '-' || ch[index] == '/') {
                        slash = true;
                    }

                    if (ch[index] == ' ') {
                        space = true;
                    }

                    if (ch[index] == '\n') {
                        lineBreak = true;
                    }

                    // Measures the characters from lineStart up to, but not including, the current
                    // one.
                    int lineWidth = this.font.charsWidth(ch, lineStart, index - lineStart);
                    // An overflow breaks at the last break point after lineStart, or else just
                    // before the current character. A '\n' breaks at itself and is skipped. For
                    // example, with a font where 3 characters fit, "ab cd" overflows at 'd' with
                    // breakPos 2, which gives "ab" and then " cd" trimmed to "cd".
                    if (lineBreak || lineWidth > maxWidth) {
                        int end;
                        if (lineBreak) {
                            end = index;
                        } else if (breakPos > lineStart) {
                            end = breakPos;
                        } else {
                            end = index - 1;
                        }

                        vector.addElement(this.text.substring(lineStart, end).trim());
                        ++this.lineCount;
                        if (lineBreak) {
                            lineStart = end + 1;
                        } else {
                            lineStart = end;
                        }
                    }

                    if (slash) {
                        breakPos = index + 1;
                    }

                    if (space) {
                        // A space moves the break point to just after the last non-space
                        // character, so a run of spaces ends the line after the word. '-' and '/'
                        // allow a break right after themselves.
                        breakPos = lastCharPos + 1;
                    } else {
                        lastCharPos = index;
                    }
                }

                vector.addElement(this.text.substring(lineStart).trim());
                this.lines = new String[vector.size()];
                vector.copyInto(this.lines);
                vector.removeAllElements();
            }

            g.setFont(this.font);
            g.setColor(this.color);
            int y_lines = this.font.getHeight();
            int y_text = y;
            int anchor = Graphics.TOP | this.align;
            int align_x;
            // Any align other than RIGHT or HCENTER is drawn at x and stored back as LEFT.
            if (this.align == Graphics.RIGHT) {
                align_x = x + width;
            } else if (this.align == Graphics.HCENTER) {
                align_x = x + width / 2;
            } else {
                align_x = x;
                this.align = Graphics.LEFT;
            }

            for(int l = 0; l < this.lines.length; ++l) {
                DarkTheme.drawOutlinedString(g, this.lines[l], align_x, y_text, anchor);
                y_text += y_lines;
            }

            // lineCount starts at 1 and gains one per break, so it matches the number of cached
            // lines.
            return this.lineCount * y_lines;
        } else {
            return 0;
        }
    }

    final void handleKey(int keyCode) {
    }

    final String getKind() {
        return "Readline";
    }
}
