/*
 * Draws text, rectangles and images with an optional white overlay and a contrasting text outline.
 * While the theme is enabled, fillRectThemed and drawThemedImage put a white gradient from
 * buildPixelBuffer over what they draw. They keep the generated pixel arrays or tinted images in
 * the shared cache, keyed by size or by image hash. drawOutlinedString does not depend on the
 * theme being enabled, and it remembers the last text colour with its outline so repeated calls
 * skip the colour analysis. Disabling the theme empties the cache.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DarkTheme {
	/**
	 * Holds two kinds of entries: int[] gradients under "WxH" String keys and tinted Images under
	 * Integer hash keys. The two key types keep the kinds apart.
	 */
	public static Hashtable cache = new Hashtable();
	/**
	 * Starts true, so theming stays off until setEnabled(true) is called.
	 */
	private static boolean disabled = true;
	/**
	 * The text colour whose outline is stored in lastOutlineColor; drawOutlinedString reuses that
	 * outline when the same colour comes again.
	 */
	private static int lastColor = -1;
	private static int lastOutlineColor = 255;
	public static boolean outline = true;

	public static void setEnabled(boolean f) {
		DarkTheme.disabled = !f;
		if (!f && !cache.isEmpty()) {
			cache.clear();
		}
	}

	public static boolean isEnabled() {
		return !disabled;
	}

	/**
	 * The plain fill is drawn first in every case. When enabled, a white gradient cached per size
	 * is blended on top with drawRGB, with alpha processed and dw as the scan length.
	 */
	public static void fillRectThemed(Graphics g, int dx, int dy, int dw, int dh) {
		g.fillRect(dx, dy, dw, dh);
		if (!DarkTheme.isEnabled()) {
			return;
		}
		int[] buf = null;
		if (cache.containsKey(new StringBuffer().append(dw).append("x").append(dh).toString())) {
			buf = (int[])cache.get(new StringBuffer().append(dw).append("x").append(dh).toString());
		} else {
			buf = DarkTheme.buildPixelBuffer(dw, dh, 255, 0);
			cache.put(new StringBuffer().append(dw).append("x").append(dh).toString(), buf);
		}
		g.drawRGB(buf, 0, dw, dx, dy, dw, dh, true);
	}

	private static int rememberColor(int color, int outlineColor) {
		lastColor = color;
		lastOutlineColor = outlineColor;
		return outlineColor;
	}

	private static double pow255(double total, int count) {
		double product = 1.0;
		for (int i = 0; i < count; ++i) {
			product *= 255.0;
		}
		return product;
	}

	/**
	 * True only for a channel strictly between 100 and 156, that is 101 to 155.
	 */
	private static boolean isNeutral(int val) {
		if (val > 100 && val < 156) {
			return true;
		}
		return false;
	}

	/**
	 * Draws s four times in the outline colour, shifted one pixel diagonally each way, then once
	 * in the original colour on top. With outline false only that last draw happens, and either
	 * way the graphics colour ends up back at the text colour.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int a) {
		int buffer = 0;
		int color = g.getColor();
		if (outline) {
			if (color == lastColor) {
				buffer = lastOutlineColor;
			} else {
				// pick an outline colour that contrasts with the text colour
				int alpha = color >>> 24;
				int red = color >> 16 & 255;
				int green = color >> 8 & 255;
				int blue = color & 255;
				// Weighted luminance. For example, 0x336699 gives 0.3*51 + 0.59*102 + 0.11*153 =
				// 92.31, which is below 102, so the outline is white (0xFFFFFF); above 191.25 it
				// is black (0).
				float lum = 0.3f * red + 0.59f * green + 0.11f * blue;
				if (lum < 102.0f) {
					buffer = DarkTheme.rememberColor(color, 16777215);
				} else if (lum > 191.25f) {
					buffer = DarkTheme.rememberColor(color, 0);
				} else if (DarkTheme.isNeutral(red) && DarkTheme.isNeutral(green) && DarkTheme.isNeutral(blue)) {
					buffer = DarkTheme.rememberColor(color, lum > 153.0f ? 0 : 16777215);
				} else {
					float redF = red;
					float greenF = green;
					float blueF = blue;
					float max = redF > greenF ? redF : greenF;
					if (blueF > max) {
						max = blueF;
					}
					float min = redF < greenF ? redF : greenF;
					if (blueF < min) {
						min = blueF;
					}
					// RGB to HSV, with hue in 0..1 turned into degrees below. For example,
					// 0x00C000 has max 192 and min 0, so saturation is 1; green is the max, so
					// sector = 1 + 2 - 1 = 2 and hue = 2/6, i.e. 120 degrees, which picks the
					// 0x008B8B outline.
					float value = max / 255.0f;
					float saturation = max != 0.0f ? (max - min) / max : 0.0f;
					float hue;
					if (saturation == 0.0f) {
						hue = 0.0f;
					} else {
						float redC = (max - redF) / (max - min);
						float greenC = (max - greenF) / (max - min);
						float blueC = (max - blueF) / (max - min);
						float sector;
						if (redF == max) {
							sector = blueC - greenC;
						} else if (greenF == max) {
							sector = redC + 2.0f - blueC;
						} else {
							sector = greenC + 4.0f - redC;
						}
						hue = sector / 6.0f;
						if (hue < 0.0f) {
							hue += 1.0f;
						}
					}
					int[] hsv = new int[]{(int)(hue * 360.0f), (int)(saturation * 100.0f), (int)(value * 100.0f)};
					int degrees = hsv[0];
					// Hues under 20 or over 340 degrees go to the else branch with outline
					// 0xFFFF00, and hues 221..259 get the same outline inside.
					if (degrees <= 340 && (degrees < 0 || degrees >= 20)) {
						if (degrees > 100 && degrees < 140) {
							buffer = DarkTheme.rememberColor(color, 35723);
						} else if (degrees > 220 && degrees < 260) {
							buffer = DarkTheme.rememberColor(color, 16776960);
						} else {
							buffer = DarkTheme.rememberColor(color, alpha << 24 | (int)(DarkTheme.pow255(255.0, red) % 255.0) << 16 | (int)(DarkTheme.pow255(255.0, green) % 255.0) << 8 | (int)(DarkTheme.pow255(255.0, blue) % 255.0));
						}
					} else {
						buffer = DarkTheme.rememberColor(color, 16776960);
					}
				}
			}
			g.setColor(buffer);
			g.drawString(s, x - 1, y - 1, a);
			g.drawString(s, x + 1, y - 1, a);
			g.drawString(s, x - 1, y + 1, a);
			g.drawString(s, x + 1, y + 1, a);
		}
		g.setColor(color);
		g.drawString(s, x, y, a);
	}

	/**
	 * Reads every pixel of the image and blends the first min(mask length, pixel count) of them
	 * with ColorBlender.blendColors. The remaining pixels stay as read, and the result is returned
	 * as a new image with alpha.
	 */
	private static Image tintImage(Image image, int[] mask) {
		int bound = 0;
		int width = image.getWidth();
		int height = image.getHeight();
		int[] buffer = new int[width * height];
		image.getRGB(buffer, 0, width, 0, 0, width, height);
		bound = mask.length > buffer.length ? buffer.length : mask.length;
		for (int i = 0; i < bound; ++i) {
			buffer[i] = ColorBlender.blendColors(mask[i], buffer[i], 1);
		}
		return Image.createRGBImage(buffer, width, height, true);
	}

	/**
	 * The mask is the image's width by half its height, and tintImage stops at the mask's end, so
	 * only the top half is tinted. The tint is built once per source hash code and then reused
	 * until the cache is cleared.
	 */
	public static void drawThemedImage(Graphics g, Image img, int x, int y, int a) {
		if (DarkTheme.isEnabled()) {
			if (cache.containsKey(new Integer(img.hashCode()))) {
				img = (Image)cache.get(new Integer(img.hashCode()));
			} else {
				Image image = img;
				img = DarkTheme.tintImage(image, DarkTheme.buildPixelBuffer(image.getWidth(), image.getHeight() / 2, 255, 0));
				cache.put(new Integer(image.hashCode()), img);
			}
		}
		g.drawImage(img, x, y, a);
	}

	/**
	 * A height of 1 is raised to 2 because the row formula divides by height - 1, so the returned
	 * array then holds two rows.
	 */
	private static int[] buildPixelBuffer(int width, int height, int start, int end) {
		if (height == 1) {
			return DarkTheme.buildPixelBuffer(width, 2, start, end);
		}
		int endAlpha = 0;
		int startAlpha = 255;
		int[] buffer = new int[width * height];
		// These terms cancel to 0 for any height above 1, which leaves the alpha below as
		// 255*(height-1-j)/(height-1).
		int offset = startAlpha + (0 - height + 1) * (endAlpha - startAlpha) / (height - 1) + (endAlpha - startAlpha) - 255;
		// white rows whose alpha fades from top to bottom
		for (int j = 0; j < height; ++j) {
			// For example, with height 3 the rows get alpha 255, 127 and 0, so the top is opaque
			// and the bottom fully transparent, while red, green and blue stay 255.
			int alpha = startAlpha + (j - height + 1) * (endAlpha - startAlpha) / (height - 1) + (endAlpha - startAlpha) - offset;
			int r = 255 + 0 / (height - 1) - offset;
			int g = 255 + 0 / (height - 1) - offset;
			int b = 255 + 0 / (height - 1) - offset;
			int color = Math.abs(alpha) << 24 | Math.abs(r) << 16 | Math.abs(g) << 8 | Math.abs(b);
			for (int i = 0; i < width; ++i) {
				buffer[i + j * width] = color;
			}
		}
		return buffer;
	}
}
