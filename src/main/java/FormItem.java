/*
 * Base class for form rows: holds a label, a string value, fonts and alignment, while subclasses
 * supply drawing, key handling and a kind name through the abstract methods. A null label or value
 * becomes an empty string.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem
{

    String label;
    /**
     * Null until setValue is first called, since the constructor does not set it.
     */
    public String value;
    Font labelFont;
    Font valueFont;
    int align = Graphics.LEFT;

    abstract String getKind();

    abstract int paintItem(Graphics g, int x, int y, int w, int h, boolean focused);

    abstract void handleKey(int keyCode);

    public FormItem(String label)
    {
        this.align = Graphics.LEFT;
        if (label != null)
        {
            this.label = label;
        }
        else
        {
            this.label = "";
        }
        this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        this.valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    public final void setValueFont(Font valueFont)
    {
        if (valueFont != null)
        {
            this.valueFont = valueFont;
        }
    }

    public final void setValue(String value)
    {
        if (value != null)
        {
            this.value = value;
        }
        else
        {
            this.value = "";
        }
    }

    public final String getValue()
    {
        return this.value;
    }
}
