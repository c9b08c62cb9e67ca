/*
 * Paints a single private-use-area character at the item's top-left corner.
 */
import javax.microedition.lcdui.Graphics;

public final class IconItem extends BaseScreen {
    public final void paint(Graphics g) {
        g.drawChar('\ue25d', 0, 0, 0);
    }
}
