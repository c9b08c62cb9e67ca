/*
 * Holds a full set of UI colors and two fonts as public fields, and draws gradient-filled
 * rectangles with them. The colors come from setTheme, which picks one of four fixed schemes or,
 * for index 0, ranks the device's own colors and maps them onto a base palette. They can also come
 * from loadColors, which parses a "key=HEX;" config string. Three of the colors are static, so
 * every instance shares them and each setTheme or loadColors call overwrites them for all
 * instances. Both entry points also reset the background through Navigator.setBackground.
 * contrastColor and shadeColor derive text and cursor colors from a base color, and shellSort and
 * sortUnique order the device colors.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorTheme
{
  /**
   * Static, like textRgb and labelRgb, so its value is shared by every ColorTheme instance.
   */
  public static int fillRgb1 = 0;
  public int fillRgb2;
  public int frameRgb;
  public int lineRgb;
  public int borderFillRgb1;
  public int borderFillRgb2;
  public int borderFrameRgb;
  public int borderTextRgb;
  public int itemRgb;
  public int itemPasteRgb;
  public int itemHideRgb;
  public int cursorFillRgb1;
  public int cursorFillRgb2;
  public int cursorFrameRgb;
  public int scrollRgb1;
  public int scrollRgb2;
  public int scrollFrameRgb;
  public int scrollFieldFillRgb1;
  public int scrollFieldFillRgb2;
  public static int textRgb = 0;
  public static int labelRgb = 0;
  public int entryFieldRgb;
  public int entryFieldFrameRgb;
  public int entryFieldTextRgb;
  public int gaugeFieldRgb;
  public int gaugeFieldFrameRgb;
  public int gaugeProcessRgb1;
  public int gaugeProcessRgb2;
  public int gaugeTextRgb;
  public int alertFillRgb1;
  public int alertFillRgb2;
  public int alertFrameRgb;
  public int alertBorderRgb;
  public int alertTextRgb;
  public int alertLabelRgb;
  public int alertScrollRgb1;
  public int alertScrollRgb2;
  public int alertScrollFrameRgb;
  public int alertScrollFieldFillRgb1;
  public int alertScrollFieldFillRgb2;
  /**
   * The six color specifiers passed one by one to Navigator.display.getColor when theme 0 samples
   * the device colors.
   */
  private int[] sampleIndices = { 0, 1, 2, 3, 4, 5 };
  public Font smallFont;
  public Font mediumFont;
  private Font defaultFont;
  /**
   * Each line height is the font height plus 2 pixels, recomputed whenever setSmallFont or
   * setMediumFont runs.
   */
  public int smallLineHeight;
  public int mediumLineHeight;
  /**
   * Index 1, -1 and any value without a case all select the default branch. loadColors leaves this
   * field unchanged.
   */
  public int themeIndex = -1;

  public ColorTheme()
  {
    // The default branch fills every color before the fonts are chosen, so no color field is left
    // at 0 after construction. The fonts are the system face in bold, in medium and in small size.
    setTheme(-1);
    setMediumFont(Font.getFont(0, 1, 0));
    setSmallFont(Font.getFont(0, 1, 8));

    this.defaultFont = Font.getFont(0, 1, 8);
    this.defaultFont.getHeight();
  }

  /**
   * A null or empty string falls back to the default theme. Otherwise each key is read
   * independently, so a missing or malformed key leaves that color at 0 rather than keeping its
   * previous value.
   */
  public final void loadColors(String config)
  {
    if ((config == null) || (config.equals("")))
    {
      setTheme(-1);
      return;
    }
    String str = config;
    fillRgb1 = parseColor(str, "FonRGB1");
    this.fillRgb2 = parseColor(str, "FonRGB2");
    this.frameRgb = parseColor(str, "FonFrameRGB");
    this.lineRgb = parseColor(str, "LineRGB");
    this.borderFillRgb1 = parseColor(str, "BorderFonRGB1");
    this.borderFillRgb2 = parseColor(str, "BorderFonRGB2");
    this.borderFrameRgb = parseColor(str, "BorderFrameRGB");
    this.borderTextRgb = parseColor(str, "BorderTextRGB");
    this.itemRgb = parseColor(str, "ItemRGB");
    this.itemPasteRgb = parseColor(str, "ItemPasteRGB");
    this.itemHideRgb = parseColor(str, "ItemHideRGB");
    this.cursorFillRgb1 = parseColor(str, "CursorFonRGB1");
    this.cursorFillRgb2 = parseColor(str, "CursorFonRGB2");
    this.cursorFrameRgb = parseColor(str, "CursorFrameRGB");
    this.scrollRgb1 = parseColor(str, "ScrollRGB1");
    this.scrollRgb2 = parseColor(str, "ScrollRGB2");
    this.scrollFrameRgb = parseColor(str, "ScrollFrameRGB");
    this.scrollFieldFillRgb1 = parseColor(str, "ScrollFieldFonRGB1");
    this.scrollFieldFillRgb2 = parseColor(str, "ScrollFieldFonRGB2");
    textRgb = parseColor(str, "TextRGB");
    labelRgb = parseColor(str, "LabelRGB");
    this.entryFieldRgb = parseColor(str, "EntryFieldRGB");
    this.entryFieldFrameRgb = parseColor(str, "EntryFieldFrameRGB");
    this.entryFieldTextRgb = parseColor(str, "EntryFieldTextRGB");
    this.gaugeFieldRgb = parseColor(str, "GaugeFieldRGB");
    this.gaugeFieldFrameRgb = parseColor(str, "GaugeFieldFrameRGB");
    this.gaugeProcessRgb1 = parseColor(str, "GaugeProcessRGB1");
    this.gaugeProcessRgb2 = parseColor(str, "GaugeProcessRGB2");
    this.gaugeTextRgb = parseColor(str, "GaugeTextRGB");
    this.alertFillRgb1 = parseColor(str, "AlertFonRGB1");
    this.alertFillRgb2 = parseColor(str, "AlertFonRGB2");
    this.alertFrameRgb = parseColor(str, "AlertFrameRGB");
    this.alertBorderRgb = parseColor(str, "AlertBordRGB");
    this.alertTextRgb = parseColor(str, "AlertTextRGB");
    this.alertLabelRgb = parseColor(str, "AlertLabelRGB");
    this.alertScrollRgb1 = parseColor(str, "AlertScrollRGB1");
    this.alertScrollRgb2 = parseColor(str, "AlertScrollRGB2");
    this.alertScrollFrameRgb = parseColor(str, "AlertScrollFrameRGB");
    this.alertScrollFieldFillRgb1 = parseColor(str, "AlertScrollFieldFonRGB1");
    this.alertScrollFieldFillRgb2 = parseColor(str, "AlertScrollFieldFonRGB2");
    try
    {
      // Any Throwable from clearing the background is swallowed, so the fonts below are still
      // reset.
      Navigator.setBackground(null);
    } catch (Throwable ignored) {  }
    setMediumFont(Font.getFont(0, 1, 0));
    setSmallFont(Font.getFont(0, 1, 8));
  }

  /**
   * Every branch assigns all color fields, including the static ones, so switching themes never
   * leaves colors from the previous theme behind.
   */
  public final void setTheme(int index)
  {
    this.themeIndex = index;
    switch (index)
    {
    case 0:
    {
      // Map the base palette onto the device's own colors by brightness rank
      int[] order = { 0, 1, 2, 3, 4 };
      int[] palette = { 2130706432, 2143338688, 2146101994, 2134061875, 0 };
      Hashtable positions = new Hashtable();
      positions.put(new Integer(palette[0]), new Integer(order[0]));
      positions.put(new Integer(palette[1]), new Integer(order[1]));
      positions.put(new Integer(palette[2]), new Integer(order[2]));
      positions.put(new Integer(palette[3]), new Integer(order[3]));
      positions.put(new Integer(palette[4]), new Integer(order[4]));
      // shellSort sorts palette in place and returns that same array, so sorted and palette are
      // one array. The positions table still maps each value to its original slot.
      int[] sorted = shellSort(palette);
      int[] deviceColors = new int[this.sampleIndices.length];
      for (int i = 0; i < this.sampleIndices.length; i++)
      {
        deviceColors[i] = Navigator.display.getColor(this.sampleIndices[i]);
      }
      // The device colors are deduplicated and ordered by int value, so this array can hold fewer
      // than six entries.
      int[] uniqueColors = sortUnique(deviceColors);
      // The i-th smallest base value receives the device color at the rank of its original slot,
      // clamped to the last unique color. Sorted, the base values come from original slots 4, 0,
      // 3, 1, 2. With six distinct device colors this gives palette[0] = unique[4], palette[1] =
      // unique[0], palette[2] = unique[3], palette[3] = unique[1] and palette[4] = unique[2].
      // Reading sorted[i] before writing palette[i] is safe because both name the same cell and
      // later cells are still untouched.
      for (int i = 0; i < palette.length; i++)
      {
        palette[i] = uniqueColors[Math.min(((Integer)positions.get(new Integer(sorted[i]))).intValue(), uniqueColors.length - 1)];
      }
      // Clearing positions releases its five entries once the mapping is done.
      positions.clear();
      fillRgb1 = palette[0];
      this.fillRgb2 = palette[0];
      this.frameRgb = palette[1];
      this.lineRgb = contrastColor(palette[0]);
      this.borderFillRgb1 = palette[3];
      this.borderFillRgb2 = palette[2];
      this.borderFrameRgb = palette[1];
      // The average of two packed colors is taken as a single int, not per channel, before the
      // contrast test.
      this.borderTextRgb = contrastColor((palette[2] + palette[3]) / 2);
      this.itemRgb = palette[1];
      this.itemPasteRgb = palette[0];
      this.itemHideRgb = palette[3];
      this.cursorFillRgb1 = shadeColor(palette[0]);
      this.cursorFillRgb2 = shadeColor(palette[2]);
      this.cursorFrameRgb = palette[2];
      this.scrollRgb1 = palette[0];
      this.scrollRgb2 = palette[2];
      this.scrollFrameRgb = palette[0];
      this.scrollFieldFillRgb1 = palette[0];
      this.scrollFieldFillRgb2 = palette[3];
      labelRgb = textRgb = contrastColor(palette[0]);
      this.entryFieldRgb = palette[1];
      this.entryFieldFrameRgb = palette[3];
      this.entryFieldTextRgb = contrastColor(palette[3]);
      this.gaugeFieldRgb = palette[1];
      this.gaugeFieldFrameRgb = palette[3];
      this.gaugeProcessRgb1 = palette[0];
      this.gaugeProcessRgb2 = palette[1];
      this.gaugeTextRgb = contrastColor((palette[1] + palette[0]) / 2);
      this.alertFillRgb1 = palette[4];
      this.alertFillRgb2 = palette[4];
      this.alertFrameRgb = palette[1];
      this.alertBorderRgb = palette[3];
      this.alertTextRgb = contrastColor(palette[4]);
      this.alertLabelRgb = contrastColor(palette[4]);
      this.alertScrollRgb1 = palette[0];
      this.alertScrollRgb2 = palette[2];
      this.alertScrollFrameRgb = palette[0];
      this.alertScrollFieldFillRgb1 = palette[0];
      this.alertScrollFieldFillRgb2 = palette[3];
      try
      {
        // The background item is installed only when the named class can be loaded. Otherwise the
        // exception skips the setBackground call and leaves the background as it was.
        Class.forName("com.siemens.mp.io.file.FileConnection");
        Navigator.setBackground(new IconItem());
      }
      catch (Throwable ignored) {
      }
      break;
    }
    case 2:
      fillRgb1 = 2146101994;
      this.fillRgb2 = 2147483647;
      this.frameRgb = 2147483647;
      this.lineRgb = 2134061875;
      this.borderFillRgb1 = 2134061875;
      this.borderFillRgb2 = 2146101994;
      this.borderFrameRgb = 2146101994;
      this.borderTextRgb = 2146101994;
      this.itemRgb = 2137417318;
      this.itemPasteRgb = 2146101994;
      this.itemHideRgb = 2147483647;
      this.cursorFillRgb1 = 2146101994;
      this.cursorFillRgb2 = 2139127936;
      this.cursorFrameRgb = 2134061875;
      this.scrollRgb1 = 2134061875;
      this.scrollRgb2 = 2146101994;
      this.scrollFrameRgb = 2134061875;
      this.scrollFieldFillRgb1 = 2139127936;
      this.scrollFieldFillRgb2 = 2146101994;
      textRgb = 2137417318;
      labelRgb = 2134061875;
      this.entryFieldRgb = 2147483647;
      this.entryFieldFrameRgb = 2134061875;
      this.entryFieldTextRgb = 2134061875;
      this.gaugeFieldRgb = 2147483647;
      this.gaugeFieldFrameRgb = 2134061875;
      this.gaugeProcessRgb1 = 2134061875;
      this.gaugeProcessRgb2 = 2146101994;
      this.gaugeTextRgb = 2134061875;
      this.alertFillRgb1 = 2146101994;
      this.alertFillRgb2 = 2146101994;
      this.alertFrameRgb = 2134061875;
      this.alertBorderRgb = 12632256;
      this.alertTextRgb = textRgb;
      this.alertLabelRgb = 2134061875;
      this.alertScrollRgb1 = 2134061875;
      this.alertScrollRgb2 = 2146101994;
      this.alertScrollFrameRgb = 2134061875;
      this.alertScrollFieldFillRgb1 = 2139127936;
      this.alertScrollFieldFillRgb2 = 2146101994;
      try
      {
        Navigator.setBackground(null);
      }
      catch (Throwable ignored) {
      }
      break;
    case 3:
      fillRgb1 = 2130706512;
      this.fillRgb2 = 2130706506;
      this.frameRgb = 2147483647;
      this.lineRgb = 2147483647;
      this.borderFillRgb1 = 2136298888;
      this.borderFillRgb2 = 2138535833;
      // Several scheme-3 colors are copied from borderFillRgb1, so it must be assigned before
      // them.
      this.borderFrameRgb = this.borderFillRgb1;
      this.borderTextRgb = 64;
      this.itemRgb = 2146101994;
      this.itemPasteRgb = 64;
      this.itemHideRgb = 2130706543;
      this.cursorFillRgb1 = this.borderFillRgb1;
      this.cursorFillRgb2 = 2146101994;
      this.cursorFrameRgb = this.borderFillRgb1;
      this.scrollRgb1 = this.borderFillRgb1;
      this.scrollRgb2 = 2146101994;
      this.scrollFrameRgb = this.borderFillRgb1;
      this.scrollFieldFillRgb1 = 2130706496;
      this.scrollFieldFillRgb2 = 2130706496;
      textRgb = 2146101994;
      labelRgb = 2146101994;
      this.entryFieldRgb = 2147483647;
      this.entryFieldFrameRgb = this.borderFillRgb1;
      this.entryFieldTextRgb = this.borderFillRgb1;
      this.gaugeFieldRgb = 2147483647;
      this.gaugeFieldFrameRgb = this.borderFillRgb1;
      this.gaugeProcessRgb1 = this.borderFillRgb1;
      this.gaugeProcessRgb2 = 2146101994;
      this.gaugeTextRgb = this.borderFillRgb1;
      this.alertFillRgb1 = 2130706512;
      this.alertFillRgb2 = 2130706512;
      this.alertFrameRgb = 2130706512;
      this.alertBorderRgb = this.borderFillRgb1;
      this.alertTextRgb = textRgb;
      this.alertLabelRgb = this.borderTextRgb;
      this.alertScrollRgb1 = this.borderFillRgb1;
      this.alertScrollRgb2 = 2146101994;
      this.alertScrollFrameRgb = this.borderFillRgb1;
      this.alertScrollFieldFillRgb1 = 2130706496;
      this.alertScrollFieldFillRgb2 = 2130706496;
      try
      {
        Navigator.setBackground(null);
      }
      catch (Throwable ignored) {
      }
      break;
    case 4:
      fillRgb1 = 2130706432;
      this.fillRgb2 = 2130706432;
      this.frameRgb = 2143338688;
      this.lineRgb = 2146101994;
      this.borderFillRgb1 = 2134061875;
      this.borderFillRgb2 = 2146101994;
      this.borderFrameRgb = 2143338688;
      this.borderTextRgb = 2134061875;
      this.itemRgb = 2143338688;
      this.itemPasteRgb = 2130706432;
      this.itemHideRgb = 2134061875;
      this.cursorFillRgb1 = 2130706432;
      this.cursorFillRgb2 = 2146101994;
      this.cursorFrameRgb = 2146101994;
      this.scrollRgb1 = 2130706432;
      this.scrollRgb2 = 2146101994;
      this.scrollFrameRgb = 2130706432;
      this.scrollFieldFillRgb1 = 2130706432;
      this.scrollFieldFillRgb2 = 2134061875;
      textRgb = 2143338688;
      labelRgb = 2146101994;
      this.entryFieldRgb = 2143338688;
      this.entryFieldFrameRgb = 2134061875;
      this.entryFieldTextRgb = 2134061875;
      this.gaugeFieldRgb = 2143338688;
      this.gaugeFieldFrameRgb = 2134061875;
      this.gaugeProcessRgb1 = 2130706432;
      this.gaugeProcessRgb2 = 2143338688;
      this.gaugeTextRgb = 2134061875;
      this.alertFillRgb1 = 0;
      this.alertFillRgb2 = 0;
      this.alertFrameRgb = 2143338688;
      this.alertBorderRgb = 2134061875;
      this.alertTextRgb = 2143338688;
      this.alertLabelRgb = 0;
      this.alertScrollRgb1 = 2130706432;
      this.alertScrollRgb2 = 2146101994;
      this.alertScrollFrameRgb = 2130706432;
      this.alertScrollFieldFillRgb1 = 2130706432;
      this.alertScrollFieldFillRgb2 = 2134061875;
      try
      {
        Navigator.setBackground(null);
      }
      catch (Throwable ignored) {
      }
      break;
    default:
      fillRgb1 = 2130755583;
      this.fillRgb2 = 2147483647;
      this.frameRgb = 2130706534;
      this.lineRgb = 2130706534;
      this.borderFillRgb1 = 2130706534;
      this.borderFillRgb2 = 2130706602;
      this.borderFrameRgb = 2130706534;
      this.borderTextRgb = 2146101994;
      this.itemRgb = 2137417318;
      this.itemPasteRgb = 2146101994;
      this.itemHideRgb = 2146101994;
      this.cursorFillRgb1 = 2130706687;
      this.cursorFillRgb2 = 2130755583;
      this.cursorFrameRgb = 2147483647;
      this.scrollRgb1 = 2130706534;
      this.scrollRgb2 = 2130755583;
      this.scrollFrameRgb = 2130706534;
      this.scrollFieldFillRgb1 = 2147483647;
      this.scrollFieldFillRgb2 = 2130755583;
      textRgb = 2137417318;
      labelRgb = 2134061875;
      this.entryFieldRgb = 2147483647;
      this.entryFieldFrameRgb = 2130755583;
      this.entryFieldTextRgb = 2137417318;
      this.gaugeFieldRgb = 2147483647;
      this.gaugeFieldFrameRgb = 2130755583;
      this.gaugeProcessRgb1 = 2130706687;
      this.gaugeProcessRgb2 = 2130755583;
      this.gaugeTextRgb = 2137417318;
      this.alertFillRgb1 = 2147483647;
      this.alertFillRgb2 = 2147483647;
      this.alertFrameRgb = 2147483647;
      this.alertBorderRgb = 2130706687;
      this.alertTextRgb = 2137417318;
      this.alertLabelRgb = 2146101994;
      this.alertScrollRgb1 = 2130706534;
      this.alertScrollRgb2 = 2130755583;
      this.alertScrollFrameRgb = 2130706534;
      this.alertScrollFieldFillRgb1 = 2147483647;
      this.alertScrollFieldFillRgb2 = 2130755583;
      try
      {
        Navigator.setBackground(null);
      }
      catch (Throwable ignored) {
      }
    }
  }

  private void setMediumFont(Font font) {
    this.mediumFont = font;
    // The 2 extra pixels give the spacing between text lines.
    this.mediumLineHeight = (font.getHeight() + 2);
  }

  private void setSmallFont(Font font) {
    this.smallFont = font;
    this.smallLineHeight = (font.getHeight() + 2);
  }

  /**
   * Returns the small font, not the medium one.
   */
  public final Font getFont() {
    return this.smallFont;
  }

  public final Font getDefaultFont() {
    return this.defaultFont;
  }

  /**
   * Fills the rectangle line by line, blending each RGB channel linearly from startColor at the
   * first line to endColor at the last. Bits 24-31 of both colors are dropped from every line.
   * Lines are drawn from x to x + width (or y to y + height), so they reach one pixel past the
   * width or height.
   */
  public final void drawGradientRect(Graphics g, int x, int y, int width, int height, boolean vertical, int startColor, int endColor)
  {
    // With DarkTheme enabled, a flat fill is turned into a gradient toward the contrast color, so
    // the equal-colors branch below is not reached.
    if ((DarkTheme.isEnabled()) && (startColor == endColor))
    {
      endColor = contrastColor(startColor);
    }

    if (startColor == endColor)
    {
      // The flat case hands off to DarkTheme.fillRectThemed without passing startColor.
      DarkTheme.fillRectThemed(g, x, y, width, height);

      return;
    }

    int i = vertical ? height : width;

    for (int j = 0; j < i; j++)
    {
      // k is the weight of startColor, from i on the first line down to 0 on the last. For i = 3
      // it takes the values 3, 1 and 0, so the middle line is (start + 2 * end) / 3 per channel. A
      // single line (i = 1) uses k = 1, which gives pure startColor.
      int k = i > 1 ? i * (i - 1 - j) / (i - 1) : i;

      int color = ((startColor >> 16 & 0xFF) * k + (endColor >> 16 & 0xFF) * (i - k)) / i << 16
          | ((startColor >> 8 & 0xFF) * k + (endColor >> 8 & 0xFF) * (i - k)) / i << 8
          | ((startColor & 0xFF) * k + (endColor & 0xFF) * (i - k)) / i;
      g.setColor(color);

      if (vertical)
        g.drawLine(x, y + j, x + width, y + j);
      else
        g.drawLine(x + j, y, x + j, y + height);
    }
  }

  /**
   * At or below 12632256, the whole packed int is halved (not each channel) and the contrast color
   * of that value is returned. Above it, a fixed 10526880 is subtracted from the packed int.
   */
  private int shadeColor(int color)
  {
    if (color <= 12632256)
    {
      return contrastColor(color / 2);
    }
    return color - 10526880;
  }

  /**
   * The Hashtable keys remove duplicates but come back in no set order, so the result is sorted
   * ascending afterwards. An empty input gives an empty array.
   */
  private int[] sortUnique(int[] colors)
  {
    Hashtable unique = new Hashtable();

    for (int i = 0; i < colors.length; i++)
    {
      unique.put(new Integer(colors[i]), new Integer(colors[i]));
    }

    int[] result = new int[unique.size()];
    Enumeration keys = unique.keys();
    int j = 0;
    while (keys.hasMoreElements())
    {
      result[(j++)] = ((Integer)unique.get(keys.nextElement())).intValue();
    }
    unique.clear();
    return shellSort(result);
  }

  // Sorts in place (shell sort, gap shrinking by 2.2) and returns the same array
  private static int[] shellSort(int[] values) {
    // The gap starts at half the length and shrinks by 2.2, but 2 always steps to 1 so the final
    // pass is a plain insertion sort. For length 6 the gaps are 3, then 1, then 0 ends the loop.
    int k = values.length / 2;
    while (k > 0)
    {
      for (int i = k; i < values.length; i++)
      {
        int j = values[i];
        // Moves the value down in steps of k by swapping until the element one gap below is no
        // larger, which gives ascending order.
        for (int m = i;
          (m >= k) && (values[(m - k)] > j); m -= k)
        {
          values[m] = values[(m - k)]; values[(m - k)] = j;
        }
      }
      if (k == 2)
        k = 1;
      else
        k = (int)Math.floor(k / 2.2D);
    }
    return values;
  }

  // Picks a readable color to draw on top of the given one
  private int contrastColor(int color) { int m = color >>> 24;
    int i = color >> 16 & 0xFF;
    int j = color >> 8 & 0xFF;
    int k = color & 0xFF;
    // Luma with the 0.3 / 0.59 / 0.11 channel weights. Very dark inputs (below 102) get 16777215
    // and very light ones (above 191.25) get 0, before any hue test.
    float f1 = 0.3F * i + 0.59F * j + 0.11F * k;

    if (f1 < 102.0F)
    {
      return 16777215;
    }if (f1 > 191.25F)
    {
      return 0;
    }
    // A mid gray, with all three channels in 101..155, is split at luma 153 instead of relying on
    // hue.
    if ((isGrayRange(i)) && (isGrayRange(j)) && (isGrayRange(k)))
    {
      if (f1 > 153.0F)
      {
        return 0;
      }

      return 16777215;
    }

    // Converts RGB to HSV, with f7 as the value, f8 as the saturation and f9 as the hue in 0..1.
    // For R = 0, G = 200, B = 0, the luma is 118, which passes both thresholds. Green is the
    // maximum, so f15 = 2 + 1 - 1 = 2 and the hue is 1/3, that is 120 degrees, which returns
    // 35723.
    float f2 = k;
    float f3 = j;
    float f4 = i;
    float f5 = f4 > f3 ? f4 : f3;
    if (f2 > f5) f5 = f2;
    float f6 = f4 < f3 ? f4 : f3;
    if (f2 < f6) f6 = f2;
    float f7 = f5 / 255.0F;
    float f8;
    // A black maximum would divide by zero, so the saturation is forced to 0 instead.
    if (f5 != 0.0F) f8 = (f5 - f6) / f5; else {
      f8 = 0.0F;
    }
    float f9;
    if (f8 == 0.0F)
    {
      f9 = 0.0F;
    } else {
      float f12 = (f5 - f4) / (f5 - f6);
      float f13 = (f5 - f3) / (f5 - f6);
      float f14 = (f5 - f2) / (f5 - f6);
      float f15;
      if (f4 == f5)
        f15 = f14 - f13;
      else if (f3 == f5)
        f15 = 2.0F + f12 - f14;
      else {
        f15 = 4.0F + f13 - f12;
      }
      f9 = f15 / 6.0F;
      if (f9 < 0.0F) {
        f9 += 1.0F;
      }
    }

    // hue in degrees, saturation and value in percent
    int[] hsv = { (int)(f9 * 360.0F), (int)(f8 * 100.0F), (int)(f7 * 100.0F) };

    int n = hsv[0];
    // Hues in 341..359 or 0..19 and hues in 221..259 get 16776960, and hues in 101..139 get 35723.
    // All other hues reach the final return.
    if ((n > 340) || ((n >= 0) && (n < 20)))
    {
      return 16776960;
    }
    if ((n > 100) && (n < 140)) return 35723;
    if ((n > 220) && (n < 260)) return 16776960;

    // Rebuilds a color from bits 24-31 and three channel values computed through powerOf255 modulo
    // 255.
    return m << 24 | (int)(powerOf255(255.0D, i) % 255.0D) << 16 | (int)(powerOf255(255.0D, j) % 255.0D) << 8 | (int)(powerOf255(255.0D, k) % 255.0D);
  }

  /**
   * Multiplies 1 by 255 exponent times, so exponent 0 gives 1. The base argument is not read.
   */
  private static double powerOf255(double base, int exponent)
  {
    double d = 1.0D;
    for (int i = 0; i < exponent; i++) d *= 255.0D;
    return d;
  }

  private static boolean isGrayRange(int channel) {
    // True only for channel values 101 to 155.
    if ((channel > 100) && (channel < 156)) {
      return true;
    }
    return false;
  }

  // Reads the hex value of "key=VALUE;" from the config text, 0 if missing or malformed
  private static int parseColor(String config, String key) {
    // j indexes the ";key=" match in the string with ";" prepended, which equals the index of the
    // key itself in config. The '=' search therefore starts at the key. For "A=ff;B=10;" and key
    // B, j is 5, '=' is at 6 and "10" parses to 16.
    int i = 0;
    int j;
    if ((j = (";" + config).indexOf(";" + key + "=")) != -1)
    {
      try {
        int k;
        if ((k = config.indexOf('=', j)) != -1)
        {
          // The value must be followed by ';'. Without it, indexOf returns -1, substring throws
          // and the result is 0. Hex values above 7FFFFFFF also fail Integer.parseInt and give 0.
          i = Integer.parseInt(
            config
            .substring(k + 1, config
            .indexOf(';', k)).trim(),
            16);
        }
      }
      catch (Exception e)
      {
        return 0;
      }
    }

    // Each lookup prints the key and its parsed decimal value to standard output, including on a
    // miss, but not when parsing fails.
    System.out.println(new StringBuffer().append(key).append("/").append(i).toString());
    return i;
  }
}
