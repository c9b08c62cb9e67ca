/*
 * Shows a vertically scrolling form whose items are stacked with a 5 pixel gap, one of them marked
 * as selected in a parallel boolean array. After any change, paintBody measures the total height,
 * then paints items from the scroll offset and records where the selected item lies. It also draws
 * a scrollbar when the content is taller than the view. handleKey uses those recorded bounds to
 * choose between moving the selection and scrolling by scrolldelta, moving the thumb by thumbstep
 * in step. Adding or clearing items resets scrolling through onMetricsChanged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormScreen extends MenuCanvas {
	/**
	 * Holds FormItem instances; selected has the same length and is rebuilt by addItem.
	 */
	private Object[] items = null;
	private boolean[] selected;
	/**
	 * Running y during a paint pass, reset to 0 after each pass.
	 */
	private int layoutY;
	private int tracklen;
	private int thumb;
	private int thumblen;
	private int thumbstep = 5;
	private int totalHeight = 0;
	private int scrollY = 0;
	private int scrolldelta = 15;
	/**
	 * Top (plus 1) and height (minus 2) of the selected item from the last paint, relative to the
	 * view. handleKey compares selectStart + selectEnd with contentHeight to see whether the
	 * item's bottom is visible.
	 */
	private int selectStart = 0;
	private int selectEnd = 0;
	private int selectedIndex;
	private boolean sizeChange = true;
	/**
	 * isToggled and isDown make an inline choice group need two presses at its last or first entry
	 * before the selection leaves it.
	 */
	private boolean isToggled = true;
	private boolean isDown = true;
	private int margin = 5;
	private int min = 15;

	public FormScreen(String title) {
		super.setTitle(title);
		this.tracklen = 0;
		this.layoutY = 0;
		this.thumb = 0;
		this.thumblen = 0;
		// The form starts with one empty text item, which a later addText may extend.
		this.addText("");
	}

	/**
	 * Forces a remeasure on the next paint.
	 */
	protected final void onShow() {
		this.sizeChange = true;
	}

	/**
	 * Returns scroll, thumb and selection bounds to the top and thumbstep to its default;
	 * sizeChange makes the next paint remeasure.
	 */
	final void onMetricsChanged() {
		this.scrollY = 0;
		this.selectEnd = 0;
		this.selectStart = 0;
		this.totalHeight = 0;
		this.thumblen = 0;
		this.thumb = 0;
		this.thumbstep = 5;
		this.sizeChange = true;
	}

	final void paintBody(Graphics g, int w, int h) {
		FormItem item = null;
		int count = items != null ? items.length : 0;
		if (this.sizeChange) {
			// measure the full content height once
			for (int i = 0; i < count; ++i) {
				item = (FormItem) items[i];
				// paintItem's returned height plus 5 builds the running total. This pass also
				// draws, and repaint then paints again once totalHeight is known.
				this.layoutY += item.paintItem(g, 0, this.layoutY + this.scrollY, w - this.margin, h, false) + 5;
			}
			this.totalHeight = this.layoutY;
			this.layoutY = 0;
			this.sizeChange = false;
			this.repaint();
		}
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				item = (FormItem) items[i];
				String kind = item.getKind();
				// Readline items take the current theme text colour on each paint, so a theme
				// change reaches them without rebuilding.
				if (kind.equals("Readline")) {
					((WrappedText) item).color = Navigator.getTheme().textRgb;
				}
				int top = this.layoutY + this.scrollY;
				int ht = item.paintItem(g, 0, top, w - this.margin, h, this.selected[i]) + 5;
				if (this.selected[i]) {
					this.selectStart = top + 1;
					this.selectEnd = ht - 2;
				}
				this.layoutY += ht;
				// The item whose top lies past contentHeight is still painted; only the items
				// after it are skipped.
				if (top > super.contentHeight) break;
			}
		}
		this.layoutY = 0;
		if (this.totalHeight > h) {
			int trackwidth = w + 1;
			// The thumb shrinks by thumbstep per scroll step. For example, h 100, total 160 and
			// delta 15 give 60/15 = 4 steps and thumblen 100 - 5*4 = 80. With total 400, the 20
			// steps would give 0, so thumblen becomes 15 and thumbstep (100-15)/20 = 4, which
			// stays until onMetricsChanged.
			this.thumblen = h - this.thumbstep * ((this.totalHeight - h) / this.scrolldelta);
			if (this.thumblen < this.min) {
				this.thumblen = this.min;
				this.thumbstep = (h - this.thumblen) / ((this.totalHeight - h) / this.scrolldelta);
			}
			Navigator.getTheme().drawGradientRect(g, trackwidth - this.margin, 0, this.margin, h, false, Navigator.getTheme().scrollFieldFillRgb1, Navigator.getTheme().scrollFieldFillRgb2);
			// Keeps the thumb in the track: its top not above 0 and its end at most h - 1.
			if (this.thumb < 0) {
				this.thumb = 0;
			}
			if (this.thumb + this.thumblen > h) {
				this.thumb = h - this.thumblen - 1;
			}
			Navigator.getTheme().drawGradientRect(g, trackwidth - this.margin, this.thumb, this.margin, this.thumblen - 1, false, Navigator.getTheme().scrollRgb1, Navigator.getTheme().scrollRgb2);
			g.setColor(Navigator.getTheme().scrollFrameRgb);
			g.drawRect(trackwidth - this.margin, this.thumb, this.margin, this.thumblen - 1);
		}
	}

	final void handleKey(int keyCode) {
		if (this.items == null) return;
		// The selected item sees the key first; the form then decides whether to move the
		// selection or to scroll.
		FormItem item = (FormItem) this.items[this.selectedIndex];
		ChoiceGroup choicegroup = null;
		item.handleKey(keyCode);
		boolean inlineChoices = false;
		if (item.getKind().equals("GUIChoiceGroup") && this.selected[this.selectedIndex]) {
			choicegroup = (ChoiceGroup) item;
			// Choice groups of any type other than 4 keep the arrow keys while they are selected.
			inlineChoices = choicegroup.choiceType != 4;
		}
		// Down arrow, or key code 56 ('8') when keypad navigation is on. The selection moves when
		// the selected item's bottom fits; otherwise the view scrolls down while -scrollY is
		// within totalHeight - contentHeight.
		if (keyCode == Navigator.keyDown || Navigator.isKeypadEnabled() && keyCode == 56) {
			if (inlineChoices) {
				if (this.selectEnd + this.selectStart <= super.contentHeight) {
					// At the group's last entry, isToggled flips on each press, so the selection
					// moves on every second press.
					if (choicegroup.getSelectedIndex() == choicegroup.count - 1) {
						this.isDown = true;
						this.isToggled = !this.isToggled;
						if (this.isToggled) {
							this.moveSelection(true);
						}
					}
				} else if (this.selectEnd > super.contentHeight) {
					if (-this.scrollY <= this.totalHeight - super.contentHeight) {
						this.scrollY -= this.scrolldelta;
						this.thumb += this.thumbstep;
					}
				} else if (-this.scrollY <= this.totalHeight - super.contentHeight) {
					this.scrollY -= this.scrolldelta;
					this.thumb += this.thumbstep;
				}
			} else if (this.selectEnd + this.selectStart <= super.contentHeight) {
				this.moveSelection(true);
			} else if (this.selectEnd > super.contentHeight) {
				if (-this.scrollY <= this.totalHeight - super.contentHeight) {
					this.scrollY -= this.scrolldelta;
					this.thumb += this.thumbstep;
				}
			} else if (-this.scrollY <= this.totalHeight - super.contentHeight) {
				this.scrollY -= this.scrolldelta;
				this.thumb += this.thumbstep;
			}
		}
		// Up arrow, or '2' (50). The view scrolls up while the selected item's top is above the
		// view and scrollY is below 0; otherwise the selection moves up. An inline group lets go
		// only from its first entry, on every second press.
		if (keyCode == Navigator.keyUp || Navigator.isKeypadEnabled() && keyCode == 50) {
			if (inlineChoices) {
				if (this.selectStart < 0) {
					if (this.scrollY < 0) {
						this.scrollY += this.scrolldelta;
						this.thumb -= this.thumbstep;
					}
				} else if (choicegroup.getSelectedIndex() == 0) {
					this.isToggled = true;
					this.isDown = !this.isDown;
					if (this.isDown) {
						this.moveSelection(false);
					}
				}
			} else {
				if (this.selectStart < 0) {
					if (this.scrollY < 0) {
						this.scrollY += this.scrolldelta;
						this.thumb -= this.thumbstep;
					}
				} else {
					this.moveSelection(false);
				}
			}
		}
		this.repaint();
	}

	final void handleRepeat(int keyCode) {
		this.handleKey(keyCode);
	}

	public final void addItem(FormItem item) {
		// Adds only when MenuCanvas.contains reports the item absent. Each add moves the selection
		// back to the first item and resets scrolling.
		if (!MenuCanvas.contains(this.items, item)) {
			this.items = MenuCanvas.append(this.items, item);
			boolean[] flags = null;
			if (this.items != null) {
				flags = new boolean[this.items.length];
				for (int i = 0; i < flags.length; ++i) {
					flags[i] = false;
				}
				flags[0] = true;
				this.selectedIndex = 0;
			}
			this.selected = flags;
			this.onMetricsChanged();
		}
	}

	public final void addText(String s) {
		WrappedText txt = new WrappedText(s);
		FormItem item = null;
		// When the last item is a left-aligned Readline, the new text is joined to its value and
		// the item is replaced in place, so the selection array keeps its length.
		if (this.items != null && (item = (FormItem) this.items[this.items.length - 1]).getKind().equals("Readline") && item.align == Graphics.LEFT) {
			// continue the last unfinished line instead of adding a new one
			s = item.value + s;
			int index = this.items.length - 1;
			txt = new WrappedText(s);
			if (this.items != null && index >= 0 && index < this.items.length) {
				this.items[index] = txt;
				this.onMetricsChanged();
			}
		} else {
			this.addItem(txt);
		}
	}

	public final void addImage(Image image, int align) {
		if (image != null) {
			ImageItem imgitem = new ImageItem(image, align);
			this.addItem(imgitem);
		}
	}

	public final void clearItems() {
		// Leaves selected as it is; handleKey returns early while items is null, and the next
		// addItem rebuilds the array.
		this.items = null;
		this.onMetricsChanged();
	}

	public final int size() {
		return this.items != null ? this.items.length : 0;
	}

	/**
	 * Moves the first true flag one step, stopping at either end. For example, [false, true,
	 * false] moved down becomes [false, false, true] with selectedIndex 2, while moving up from
	 * index 0 changes nothing.
	 */
	private void moveSelection(boolean down) {
		int len = this.selected.length;
		boolean[] temp = this.selected;
		for (int i = 0; i < len; ++i) {
			if (!temp[i]) continue;
			if (down && i < len - 1) {
				temp[i] = false;
				temp[i + 1] = true;
				this.selectedIndex = i + 1;
				break;
			}
			if (down || i <= 0) continue;
			temp[i] = false;
			temp[i - 1] = true;
			this.selectedIndex = i - 1;
			break;
		}
		this.selected = temp;
	}
}
