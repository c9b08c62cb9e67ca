import javax.microedition.lcdui.Graphics;

// What a MenuCanvas draws over its content (the weather animation, an icon): Navigator and MenuCanvas call paint.
public abstract class BaseScreen {
    public abstract void paint(Graphics g);
}
