/*
 * Shows a centred message box over a background image, with a title, a wrapped message that
 * scrolls inside a clipped viewport, and buttons for the first menu and option commands. onShow
 * starts a low-priority thread running run, which draws a growing box into the offscreen graphics,
 * then clears animating and repaints; until then paint draws only the background and keys are
 * ignored. With a nonzero delay the thread then sleeps and shows the screen given to
 * setBackgroundAndNext, and no buttons or keys are used. Up and down move the text by scrollJump
 * pixels and the scrollbar thumb by scrollStep pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollDialog
extends MenuCanvas implements Runnable
{

    private Graphics bufferGraphics;

    private int x,y;

    private int height2;

    private int width2;

    private MenuCanvas nextScreen;

    private Image backgroundImage;

    private WrappedText textBlock;

    private int boxHeight;

    private int textWidth;

    private int scrollBarWidth = 5;
	private int minThumbHeight = 10;
	private int thumbHeight;
	/**
	 * Thumb offset from the top of the scrollbar; paintBody clamps it to the bar.
	 */
	private int scrollOffset;
	/**
	 * Thumb pixels per scroll step; paintBody may lower it so a minimum-size thumb still reaches
	 * the bottom.
	 */
	private int scrollStep = 5;
	/**
	 * Text pixels moved per up or down key.
	 */
	private int scrollJump = 15;

    private int textBlockHeight = 0;

    private int visibleHeight = 0;

    private static Command2 okCommand = new Command2("OK", 1);

    private String text;

    /**
     * Text offset, 0 or negative; more negative shows later lines.
     */
    private int scrollPosition = 0;

    private boolean animating = true;

    private int delay;


    public ScrollDialog(String title, String message, int delay) {

	bufferGraphics = getGraphics();

	setTitle(title);

	this.delay = delay;

	width2 = getWidth();
	height2 = getHeight();

	// Leaves 10 px on each side of the box.
	textWidth = width2-20;

	if (message != null) {
	    text = message;
	} else {
	    text = "";
	}

	textBlock = new WrappedText(text);

	// Paints once at the origin only to learn the wrapped text height for textWidth.
	int textHeight = textBlock.paintItem(getGraphics(), 0, 0, textWidth, height2, false);

	// Caps the box at the screen height less 40 once the text would not fit; otherwise the box is
	// the text plus 2.5 bar heights for title and buttons. E.g. height 320 with bar 20 gives a
	// limit of 230: 100 px of text makes a 150 px box, 300 px of text makes a 280 px box.
	boxHeight = (textHeight >= height2-40-topBarHeight*5/2)
			? (height2-40) : (textHeight+topBarHeight*5/2);

	x = (width2-textWidth)/2;
	y = (height2-boxHeight)/2;

	// this height excludes the button row
	visibleHeight = boxHeight-topBarHeight*5/2;

    addCommand(okCommand);

    }


    public final void run() {
    if (animating) {

		int centerX = this.width2/2;
		int centerY = this.height2/2-5;

		// Each step widens the bar by 6 px (fillWidth grows 3 before the fill and 3 before the
		// frame) while its left edge moves 3 px, so it grows outward from the centre.
		for (int xstep = 5, fillWidth=0, fillHeight=10; xstep < this.textWidth/2; xstep += 3) {

			bufferGraphics.setColor(Navigator.getTheme().alertBorderRgb);
			bufferGraphics.fillRoundRect(centerX-xstep,					centerY, fillWidth+=3,	fillHeight, 20, 20);
			bufferGraphics.setColor(Navigator.getTheme().alertFrameRgb);
			bufferGraphics.drawRoundRect(centerX-xstep,					centerY, fillWidth+=3,	fillHeight, 20, 20);

			flushGraphics();

		}

		// Same growth vertically: height grows 6 px per step while the top moves up 3 px.
		for (int ystep=0, fillHeight=10; ystep < this.boxHeight/2; ystep += 3) {

			bufferGraphics.setColor(Navigator.getTheme().alertBorderRgb);
			bufferGraphics.fillRoundRect(x,centerY-ystep, textWidth, 			fillHeight+=3, 20, 20);
			bufferGraphics.setColor(Navigator.getTheme().alertFrameRgb);
			bufferGraphics.drawRoundRect(x,centerY-ystep, textWidth, 			fillHeight+=3, 20, 20);

			flushGraphics();

		}

		animating = false;
		repaint();

	}
	if (delay != 0) {
		// delay x ms
		try {
			// Interruption is swallowed, so the next screen is shown early.
			Thread.sleep(delay);
		} catch (Exception e) {}

		// show the next screen
		Navigator.showCanvas(nextScreen);
    }
    }

    /**
     * Scroll state is reset each time so a reshown dialog starts at the top.
     */
    final void onShow() {

	animating = true;

	onMetricsChanged();

	Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

    }


    final void setBackgroundAndNext(Image background, MenuCanvas screen) {

		backgroundImage = background;
		nextScreen = screen;

    }


    final void onMetricsChanged() {

	scrollPosition = 0;

	scrollOffset = 0;

    }


    /**
     * The layout is a title bar of topBarHeight, then a gradient viewport of visibleHeight for the
     * text, then the button row at the bottom.
     */
    final void paintBody(Graphics g, int dx, int dy) {

	g.setClip(x, y, textWidth+1, boxHeight+1);
	g.setFont(this.titleFont);
	g.setColor(Navigator.getTheme().alertBorderRgb);
	g.fillRoundRect(this.x, y, this.textWidth, boxHeight, 20, 20);
	g.setColor(Navigator.getTheme().alertFrameRgb);
	g.drawRoundRect(this.x, y, this.textWidth, boxHeight, 20, 20);

	int fillX = x;
	int fillY = y+topBarHeight;
	int fillWidth = textWidth;
	int fillHeight;
	Navigator.getTheme().drawGradientRect(
		g, fillX+1,fillY,fillWidth-1,visibleHeight,
		true, Navigator.getTheme().alertFillRgb1,
		Navigator.getTheme().alertFillRgb2);

	g.setColor(Navigator.getTheme().alertLabelRgb);
	DarkTheme.drawOutlinedString(g, this.title, width2/2,
				y+1, Graphics.TOP | Graphics.HCENTER);


    // ---------------------
	// paint the buttons
	// ---------------------

	int leftButtonX = fillX;
	int rightButtonX = fillX+fillWidth;
	int buttonY = y+boxHeight-topBarHeight*3/2;

	// Timed dialogs close by themselves and draw no buttons.
	if (delay == 0) {

		// With both command lists, the first menu command goes on the left half and the first
		// option command on the right; with one list its first command is centred.
		if (menuItems != null && optionItems != null) {
			Command2 command;
			command = (Command2) menuItems[0];
			drawButton(g,command.label, leftButtonX, buttonY+3, 0);
			command = (Command2) optionItems[0];
			drawButton(g,command.label, leftButtonX, buttonY+3, 1);
        } else if (menuItems != null) {
			Command2 command = (Command2)menuItems[0];
			drawButton(g, command.label, leftButtonX, buttonY+3, 2);
		} else if (optionItems != null) {
			Command2 command = (Command2)optionItems[0];
			drawButton(g, command.label, leftButtonX, buttonY+3, 2);
	    }
	}

	// ---------------------

	g.setClip(x, fillY, textWidth, visibleHeight);

	textBlock.setValueFont(null);
	textBlock.color = Navigator.getTheme().alertTextRgb;
	// textBlockHeight is refreshed on every paint and keyPressed uses it to stop scrolling down.
	textBlockHeight = textBlock.paintItem(g, x+2, fillY+scrollPosition,
		textWidth-scrollBarWidth, visibleHeight, false);

	fillX = rightButtonX-scrollBarWidth;
	fillY = y+topBarHeight;

	if (textBlockHeight > visibleHeight) {
		// Calculate the height of the little scroller box.
		int numberOfJumps = (textBlockHeight - visibleHeight) / scrollJump;
		this.thumbHeight = visibleHeight - (numberOfJumps * scrollStep);

		if (thumbHeight < minThumbHeight) {
			// With many jumps the thumb is held at 10 px and scrollStep is spread over the
			// remaining track; e.g. 60 jumps in a 200 px viewport gives (200-10)/60 = 3.
			thumbHeight = minThumbHeight;
			scrollStep = (visibleHeight - thumbHeight) / numberOfJumps;
			}
			fillWidth = scrollBarWidth;
			fillHeight = visibleHeight-2;
			Navigator.getTheme().drawGradientRect(
				g, fillX,fillY+1,fillWidth,fillHeight,
				false, Navigator.getTheme().alertScrollFieldFillRgb1,
				Navigator.getTheme().alertScrollFieldFillRgb2);

			if (scrollOffset < 0) {
				scrollOffset = 0;
			}

			// Keeps the thumb inside the track even when the step arithmetic overshoots.
			if (scrollOffset + thumbHeight > visibleHeight) {
				scrollOffset = visibleHeight - thumbHeight - 1;
			}

			Navigator.getTheme().drawGradientRect(
			g, fillX+1,fillY+scrollOffset+1,fillWidth-2,thumbHeight-1,
			false, Navigator.getTheme().alertScrollRgb1,
			Navigator.getTheme().alertScrollRgb2);
			g.setColor(Navigator.getTheme().alertScrollFrameRgb);
			g.drawRect(fillX+1,fillY+scrollOffset+1, fillWidth-2, thumbHeight-1);

		}

	// Restores the full-screen clip for later drawing.
	g.setClip(0, 0, width2, height2);

    }


    public final void paint(Graphics g) {

	// Recomputes width and height on every paint.
	setFullScreenMode(true);

	width = getWidth();
	height = getHeight();

	g.drawImage(backgroundImage, 0, 0, 0);

	if (!animating) {
	    paintBody(g, 0, 0);
	}

    }


    /** Helper function for drawing a nicely formatted button with a given label at a given position.
     *
     *  @param position 0 for the left half, 1 for the right half, any other value for centered across the full width
     */
    private void drawButton(Graphics g, String label, int x, int y, int position) {

	// Each half of the button row leaves 10 px of margin; e.g. textWidth 220 gives 100, and a 60
	// px label on the left is moved right by (110-60)/2 = 25.
	int maxWidth = (textWidth-20)/2;
	int labelWidth = titleFont.stringWidth(label);
	int fillWidth = maxWidth;

	if (position == 0) {
	    if (labelWidth > maxWidth) {
		x += (textWidth/2-maxWidth)/2;
		// The label is measured in titleFont; paintBody sets g to titleFont before calling, so
		// trimming measures the same font.
		label = trimToWidth(label, g.getFont(), maxWidth);
	    } else {
	 	x += (textWidth/2-labelWidth)/2;
		fillWidth = labelWidth;
	    }
	} else if (position == 1) {
	    if (labelWidth > maxWidth) {
		x += textWidth/2 + (textWidth/2-maxWidth)/2;
		label = trimToWidth(label, g.getFont(), maxWidth);
	    } else {
	 	 x += textWidth/2 + (textWidth/2-labelWidth)/2;
		 fillWidth = labelWidth;
	    }
	} else {
	    fillWidth = textWidth-10;
	    if (labelWidth > fillWidth) {
		x += (textWidth-fillWidth)/2;
		label = trimToWidth(label, g.getFont(), fillWidth);
	    } else {
	 	 x += (textWidth-labelWidth)/2;
		 fillWidth = labelWidth;
	    }
	}

	// The button background extends 2 px beyond the label on each side.
	Navigator.getTheme().drawGradientRect(
		g,x-2,y,fillWidth+4,topBarHeight,
		true, Navigator.getTheme().cursorFillRgb1,
		Navigator.getTheme().cursorFillRgb2);
	g.setColor(Navigator.getTheme().cursorFrameRgb);
	g.drawRect(x-2,y, fillWidth+4,topBarHeight);
	g.setColor(Navigator.getTheme().itemPasteRgb);

	DarkTheme.drawOutlinedString(g, label, x, y+2, 0);

    }


    public final void keyPressed(int key) {

	// Keys do nothing during the opening animation or on timed dialogs.
	if (!animating && delay == 0) {
		if (key == Navigator.keyLeftSoft || key == Navigator.keyFire
		|| (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM5)) {
	    	if (menuItems != null) {
	    		Command2 command = (Command2) menuItems[0];
		 		listener.onCommand(command, this);
	        }
	    }

	    if (key == Navigator.keyRightSoft) {
	        if (optionItems != null) {
				Command2 command = (Command2)optionItems[0];
				listener.onCommand(command, this);
				}
    	}

    	if (key == Navigator.keyDown || (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM8)) {

			// Scrolls down only while the text bottom lies below the viewport bottom (boxHeight
			// minus 2.5 bars, the same as visibleHeight).
			if (scrollPosition + textBlockHeight > boxHeight - (topBarHeight*5)/2) {
				scrollPosition -= scrollJump;
				scrollOffset += scrollStep;
			}
		}

		if (key == Navigator.keyUp || (Navigator.isKeypadEnabled() && key == Canvas.KEY_NUM2)) {
			// Scrolls up only until the text is back at its starting position.
			if (scrollPosition < 0) {
				scrollPosition += scrollJump;
				scrollOffset -= scrollStep;
			}
		}

		repaint();
	}
    }


    /**
     * Holding a key repeats its action, so holding down keeps scrolling.
     */
    public final void keyRepeated(int key) {

	this.keyPressed(key);

    }


    /**
     * Input is handled by keyPressed and keyRepeated instead.
     */
    final void handleKey(int key) {}
    final void handleRepeat(int key) {}


    /**
     * Like the list's version but with no "...": returns the first prefix whose width reaches
     * maxWidth-5.
     */
    private static String trimToWidth(String originalString, Font font, int maxWidth) {

		if (font.stringWidth(originalString) > maxWidth) {

			StringBuffer sb = new StringBuffer();
			char[] chars = originalString.toCharArray();

			for (int i=0; i < originalString.length(); ++i) {
				if (font.stringWidth(sb.toString()) >= maxWidth-5) {
					sb.delete(0, sb.length());
					sb.append(chars, 0, i);
					break;
				}
				sb.append(chars[i]);
			}

			return sb.toString();
		}

		return originalString;

	}

}
