/*
 * Draws and drives a form item that shows a label above a list of text choices, in one of three
 * styles: a closed box with a drop-down arrow for popup and implicit types, or rows with optional
 * check or radio icons for exclusive and multiple types. handleKey moves a cursor row
 * (selectedIndex, with scrollY kept equal to selectedIndex*itemHeight) and on fire either toggles
 * the checked flags through setChecked or opens a ChoiceGroupPopup. The popup writes the chosen
 * index back through setChecked, which also stores it in focusIndex, the entry the closed box
 * displays. paintItem reads all of this state and returns the pixel height it used.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends FormItem {

    private Image[] icons;

    private String[] labels;

    int count;

    int choiceType;

    /**
     * One flag per item, the same length as count; null when there are no items.
     */
    public boolean[] checked;

    private WrappedText renderer;	// render for label text

	/**
	 * Pixel offset of the cursor bar below the first row, moved by itemHeight for each cursor
	 * step.
	 */
	private int scrollY;
	/**
	 * Row under the cursor, from 0 to count-1.
	 */
	private int selectedIndex;
	/**
	 * Last index passed to setChecked, which is the entry drawn inside the closed popup or
	 * implicit box.
	 */
	private int focusIndex = 0;

    /**
     * Row pitch in pixels: value font height plus 3 of padding, set in the constructor.
     */
    private int itemHeight;

    /**
     * Builds an all-false array sized to count, or returns null when count is 0.
     */
    private boolean[] createChecked(boolean value) {

		int numItems = count;

		if (numItems > 0) {

	    	boolean[] c = new boolean[numItems];
	    	for (int i=0; i < numItems; ++i) {
		    	c[i] = false;
	    	}
	    	return c;
		}
		return null;
    }


    /**
     * Leaves icons unset when count is 0; otherwise gives it one null slot per item.
     */
    private void initIcons() {

		int numItems = count;
		if (numItems > 0) {

	    	icons = new Image[numItems];
	    	for (int i=0; i < numItems; ++i) {
				icons[i] = null;
			}
	    }

	}


    /**
     * Shortens a string to fit maxWidth and appends "..."; strings that already fit come back
     * unchanged.
     */
    private static String trimToWidth(String originalString, Font font, int maxWidth) {

		if (font.stringWidth(originalString) > maxWidth) {

			StringBuffer sb = new StringBuffer();
			char[] chars = originalString.toCharArray();
			String shrug = "...";

			// The dots are measured together with the growing prefix, so the width test below
			// already counts them.
			sb.append(shrug);

			for (int i=0; i < originalString.length(); ++i) {
				// Stops at the first prefix where dots plus prefix reach maxWidth-10, then
				// rebuilds as prefix followed by dots; e.g. with 6 px characters and 9 px dots and
				// maxWidth 100, the test hits at 14 characters (93 px). If it never hits, the
				// result is the dots followed by the whole string.
				if (font.stringWidth(sb.toString()) >= maxWidth-10) {
					sb.delete(0, sb.length());
					sb.append(chars, 0, i).append(shrug);
					break;
				}
				sb.append(chars[i]);
			}

			return sb.toString();
		}

		return originalString;

    }

    /**
     * Out-of-range indexes are ignored; other types such as implicit leave the flags as they are
     * but still move focusIndex.
     */
    public final void setChecked(int index, boolean value){

		int numItems = count;

		if (index >= 0 && index < numItems) {
	    	// Exclusive and popup keep at most one flag set by clearing them all first.
	    	if (choiceType == Choice.EXCLUSIVE || choiceType == Choice.POPUP) {
				for (int i=0; i < numItems; ++i) {
		    		checked[i] = false;
				}
				checked[index] = value;
	    	} else if (choiceType == Choice.MULTIPLE){
				checked[index] = value;
	    	}

			focusIndex = index;

    	}

    }


    /**
     * Returns the height of the label plus one row for popup or count rows otherwise; the
     * highlight frame adds 5 more pixels.
     */
    final int paintItem(Graphics g, int x, int y, int width, int height,
			boolean highlight) {

		int itemHeight2 = labelFont.getHeight();
		int delta = 2;
		int extraDelta = 0;

		int itemHeight = this.itemHeight;

		// paint label
		renderer.setValue(label);
		renderer.color = Navigator.getTheme().labelRgb;

		int labelHeight;
		// A zero label height means nothing was drawn, so the box is pushed 2 px lower and the
		// frame grows 2 px.
		if ((labelHeight = renderer.paintItem(g, x+1, y+2,
			width, height, highlight)) == 0) {

			delta += 2;
			extraDelta += 2;

	    }

		int totalHeight;

		if (choiceType != Choice.POPUP) {
			totalHeight = labelHeight + count*itemHeight;
		} else {
			totalHeight = labelHeight + itemHeight;
		}

		if (choiceType == Choice.POPUP || choiceType == Choice.IMPLICIT) {

			// Closed box: a field with a 20 px strip on the right, split off by a vertical line,
			// holding a down-pointing triangle.
			int startX = x+3;
		    int fillWidth = width-7;
			int startY = y+labelHeight+delta;
			int _y2 = startY+itemHeight2;
		    int _x2 = startX+fillWidth-20;

			g.setColor(Navigator.getTheme().entryFieldRgb);
			g.fillRect(startX, startY, fillWidth, itemHeight2);

			g.setColor(Navigator.getTheme().entryFieldFrameRgb);
			g.drawRect(startX, startY, fillWidth, itemHeight2);
			g.drawLine(_x2, startY, _x2, _y2);

			g.fillTriangle(_x2+5, startY+3, _x2+15, startY+3, _x2+10, _y2-3);

			g.setFont(valueFont);
			g.setColor(Navigator.getTheme().entryFieldTextRgb);

			// The text width budget of width-8-20 keeps the entry left of the arrow strip.
			if (count > 0)
			DarkTheme.drawOutlinedString(g,
						trimToWidth(this.labels[focusIndex], this.valueFont, width-8-20),
						startX+2, startY+1, 0);
	    	} else {

			if (count > 0) {
		    	// Cursor bar is drawn first so row text lies on top; since scrollY is
		    	// selectedIndex*itemHeight it covers the selected row.
		    	Navigator.getTheme().drawGradientRect(
			 			g, x,y+scrollY+labelHeight+delta,
						width-1,itemHeight,
		    			true, Navigator.getTheme().cursorFillRgb1,
			     		Navigator.getTheme().cursorFillRgb2);
            }

            Image[] keyIcons = Navigator.getKeyIcons();

	    	// imgWidth is the absolute x where the next icon or the label starts; it is reset to 3
	    	// at the end of each row.
	    	int imgWidth = 3;
	    	int iconMarginX=2;

	    	int _y = y+labelHeight+delta;

	    	for (int i=0; i < count; ++i) {

		   	    Image image = icons[i];
		   	    boolean isChecked = this.checked[i];
		    	int current_y2 = _y+itemHeight/2;

		    	if (choiceType == Choice.EXCLUSIVE) {
					if (keyIcons != null) {
			    		// Key icons 2 and 3 are the unchecked and checked marks for exclusive
			    		// rows, 0 and 1 for multiple rows; any icon wider than 30 px or taller
			    		// than a row is skipped and takes no space.
			    		int width2 = keyIcons[2].getWidth();
			    		int height2 = keyIcons[2].getHeight();
				    	if (width2 <= 30 && height2 <= itemHeight) {

						    if (isChecked == true)
							    DarkTheme.drawThemedImage(g, keyIcons[3], imgWidth, current_y2, Graphics.LEFT | Graphics.VCENTER);
						    else
							    DarkTheme.drawThemedImage(g, keyIcons[2], imgWidth, current_y2, Graphics.LEFT | Graphics.VCENTER);


					   	    imgWidth += width2+iconMarginX;
							}
				    }
		    	} else if (choiceType == Choice.MULTIPLE) {
					if (keyIcons != null) {
			    		int width2 = keyIcons[0].getWidth();
			    		int height2 = keyIcons[0].getHeight();
				    	if (width2 <= 30 && height2 <= itemHeight) {

						    if (isChecked == true)
							    DarkTheme.drawThemedImage(g, keyIcons[1], imgWidth, current_y2, Graphics.LEFT | Graphics.VCENTER);
						    else
							    DarkTheme.drawThemedImage(g, keyIcons[0], imgWidth, current_y2, Graphics.LEFT | Graphics.VCENTER);


					   	    imgWidth += width2+iconMarginX;
						}
				    }
			}

			if (image != null) {
			    int width2 = image.getWidth();
			    int height2 = image.getHeight();
			    if (width2 <= 30 && height2 <= itemHeight) {

					   	    DarkTheme.drawThemedImage(g, image, imgWidth, current_y2, Graphics.LEFT | Graphics.VCENTER);
					   	    imgWidth += width2+iconMarginX;
				    }
		    	}

				g.setColor(Navigator.getTheme().itemRgb);
				if (i == selectedIndex)
					g.setColor(Navigator.getTheme().itemPasteRgb);

				// The label gets whatever width is left after the icons.
				DarkTheme.drawOutlinedString(g,
					   trimToWidth(this.labels[i], this.valueFont, width-imgWidth),
					   imgWidth, _y+2, 0);

			    imgWidth =3;
				_y += itemHeight;
	    	}
		}

		if (highlight) {
	    	g.setColor(Navigator.getTheme().frameRgb);
	    	// Two nested rectangles give a 2-pixel frame around label and rows.
	    	g.drawRect(x, y, width-1, totalHeight+5+extraDelta);
			g.drawRect(x+1, y+1, width-3, totalHeight-2+5+extraDelta);
		}

		return totalHeight;

    }


    final void handleKey(int key) {

		// Moving down stops at the last row and moving up at the first, and lists with one item
		// never move; scrollY changes only when selectedIndex does, so the two stay in step.
		if (key == Navigator.keyDown || (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM8)) {
	    	if (this.count > 1) {

				if (selectedIndex != count-1) {
		    		selectedIndex++;
		    		scrollY += itemHeight;
				}
		    }
		}

		if (key == Navigator.keyUp || (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM2)) {

			if (this.count > 1) {

				if (selectedIndex != 0) {
		    		selectedIndex--;
		    		scrollY -= itemHeight;
				}
		    }
		}

		if (key == Navigator.keyFire || (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM5)) {

	    	// Exclusive checks the cursor row, multiple toggles it, and every other type opens the
	    	// popup list, whose result comes back through setChecked.
	    	switch (choiceType) {

				case Choice.EXCLUSIVE: {
					setChecked(getSelectedIndex(), true);
					return;
			    }
				case Choice.MULTIPLE: {
					if (this.checked[getSelectedIndex()])
						setChecked(getSelectedIndex(), false);
					else
						setChecked(getSelectedIndex(), true);
					return;
				}
				default: {
		    		Navigator.showCanvas(new ChoiceGroupPopup(this, this, this.label, this.labels, this.icons));
		    			return;
				}
	    	}

		}

    }


    public final boolean[] getChecked() {

		return checked;

	}


    /**
     * Returns -1 for an empty group rather than the stored cursor row.
     */
    public final int getSelectedIndex(){

		int numItems = count;

		if (numItems > 0) {
	    	return selectedIndex;
		}

		return -1;

    }


    public final String getKind() {
	return "GUIChoiceGroup";
    }


    public ChoiceGroup(String label, int choiceType, String[] items,
		       Image[] icons) {

		super(label);

		this.choiceType = choiceType;
		// Row height depends only on valueFont.
		itemHeight = valueFont.getHeight()+3;
		renderer = new WrappedText(label);

		byte[] selectedArray = null;

		// the supplied icons are not used
		Image[] icons2 = null;

		// process labels
		if (items == null) {
	    	// With no items createChecked returns null, so checked stays null.
	    	count = 0;
	    	checked = createChecked(false);

	    	initIcons();
		} else {
	    	count = items.length;
		}

		this.labels = items;

		if (icons2 != null && icons2.length == count) {
			this.icons = icons2;
		} else {
	   	 initIcons();
		}

		if (selectedArray == null || selectedArray.length != count) {
	    	checked = createChecked(false);

	    	// Exclusive and popup groups start with the first entry checked, which also sets
	    	// focusIndex to 0.
	    	if (this.choiceType == Choice.EXCLUSIVE || this.choiceType == Choice.POPUP) {
			setChecked(0, true);
	    	}
		} else {
	    	if (this.choiceType == Choice.IMPLICIT) {
	    		checked = createChecked(false);
	    	}

	    	if (this.choiceType == Choice.EXCLUSIVE || this.choiceType == Choice.POPUP) {
				int numSelected = 0;
				for (int i=0; i < count; ++i) {
		    		if (selectedArray[i] != 0) {
						numSelected++;
		    		}
				}
				if (numSelected == 0 || numSelected > 1) {
		    		setChecked(0, true);
				} else {
		    		this.checked = (boolean[])((Object)selectedArray);
				}
	    	} else {
				checked = (boolean[])((Object)selectedArray);

				for (int i=0; i < count; ++i) {
		    		setChecked(i, true);
				}
	    	}
		}

		// Cursor starts on the first row with scrollY matching it.
		scrollY = 0;
		selectedIndex = 0;

    }
}
