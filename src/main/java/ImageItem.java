/*
 * A form item that shows one image, placed left, right or centred within the row width. It reports
 * the image's own height as the painted height, whatever height is offered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends FormItem {
    private Image image;
    private int height;

    ImageItem(Image img, int align) {
        super("");
        this.image = img;
        this.align = align;
        this.height = img.getHeight();
    }

    final String getKind() {
        return "ImageComponent";
    }

    final int paintItem(Graphics g, int x, int y, int width, int height, boolean selected) {
        int anchor = this.align;
        int pos_x;
        // Align 4 is Graphics.LEFT and 8 is Graphics.RIGHT. Any other value is centred and stored
        // back as HCENTER, so later paints take the same branch.
        if (anchor == 4) {
            pos_x = x;
        } else if (anchor == 8) {
            pos_x = x + width;
        } else {
            pos_x = x + width / 2;
            anchor = this.align = Graphics.HCENTER;
        }

        // OR-ing in 16 (Graphics.TOP) hangs the image from y.
        DarkTheme.drawThemedImage(g, this.image, pos_x, y, anchor | 16);
        return this.height;
    }

    final void handleKey(int keyCode) {
    }
}
