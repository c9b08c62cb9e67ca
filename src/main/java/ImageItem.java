import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends FormItem {
    private Image image;
    private int height;

    ImageItem(Image img, int align) {
        super("");
        this.image = img;
        this.gap = align;
        this.height = img.getHeight();
    }

    final String getLabel() {
        return "ImageComponent";
    }

    final int paintItem(Graphics g, int x, int y, int width, int height, boolean selected) {
        int anchor = this.gap;
        int pos_x;
        if (anchor == 4) {
            pos_x = x;
        } else if (anchor == 8) {
            pos_x = x + width;
        } else {
            pos_x = x + width / 2;
            anchor = this.gap = 1;
        }

        DarkTheme.drawThemedImage(g, this.image, pos_x, y, anchor | 16);
        return this.height;
    }

    final void setWidth(int keyCode) {
    }
}
