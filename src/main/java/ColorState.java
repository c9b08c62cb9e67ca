// "Редактор тем": picks the ColorTheme colours slot by slot and saves them as the record "user_theme".
public final class ColorState implements CommandListener2 {
    // the keys of ColorTheme.loadColors; the record keeps TextRGB before BorderTextRGB
    private static final String[] KEYS = {"FonRGB1", "FonRGB2", "FonFrameRGB", "LineRGB", "BorderFonRGB1", "BorderFonRGB2",
            "BorderFrameRGB", "TextRGB", "BorderTextRGB", "ItemRGB", "ItemPasteRGB", "ItemHideRGB", "CursorFonRGB1",
            "CursorFonRGB2", "CursorFrameRGB", "ScrollRGB1", "ScrollRGB2", "ScrollFrameRGB", "ScrollFieldFonRGB1",
            "ScrollFieldFonRGB2", "LabelRGB", "EntryFieldRGB", "EntryFieldFrameRGB", "EntryFieldTextRGB", "GaugeFieldRGB",
            "GaugeFieldFrameRGB", "GaugeProcessRGB1", "GaugeProcessRGB2", "GaugeTextRGB", "AlertFonRGB1", "AlertFonRGB2",
            "AlertFrameRGB", "AlertBordRGB", "AlertTextRGB", "AlertLabelRGB", "AlertScrollRGB1", "AlertScrollRGB2",
            "AlertScrollFrameRGB", "AlertScrollFieldFonRGB1", "AlertScrollFieldFonRGB2"};
    private final Command2 saveCommand = new Command2("Сохранить", 1);
    /**
     * One value per entry of KEYS, in the same order; the saved record is built from this array.
     */
    int[] colors;
    int index, color;
    ChoiceList displayable;
    ColorPickerCanvas canvas;

    public ColorState() {
        ColorTheme t = Navigator.getTheme();
        // Built in KEYS order, so colors[i] belongs to KEYS[i]. Three values come from static
        // ColorTheme fields and the rest from the current theme.
        colors = new int[]{ColorTheme.fillRgb1, t.fillRgb2, t.frameRgb, t.lineRgb, t.borderFillRgb1, t.borderFillRgb2,
                t.borderFrameRgb, ColorTheme.textRgb, t.borderTextRgb, t.itemRgb, t.itemPasteRgb, t.itemHideRgb, t.cursorFillRgb1,
                t.cursorFillRgb2, t.cursorFrameRgb, t.scrollRgb1, t.scrollRgb2, t.scrollFrameRgb, t.scrollFieldFillRgb1,
                t.scrollFieldFillRgb2, ColorTheme.labelRgb, t.entryFieldRgb, t.entryFieldFrameRgb, t.entryFieldTextRgb, t.gaugeFieldRgb,
                t.gaugeFieldFrameRgb, t.gaugeProcessRgb1, t.gaugeProcessRgb2, t.gaugeTextRgb, t.alertFillRgb1, t.alertFillRgb2,
                t.alertFrameRgb, t.alertBorderRgb, t.alertTextRgb, t.alertLabelRgb, t.alertScrollRgb1, t.alertScrollRgb2,
                t.alertScrollFrameRgb, t.alertScrollFieldFillRgb1, t.alertScrollFieldFillRgb2};
        // Starts at -1 so that the increment in nextSlot lands on slot 0 for the first list.
        index = -1;
        nextSlot();
        pick();
    }

    // the picker stored colors[index]: move to the next slot and rebuild the list with the cursor on it
    void nextSlot() {
        // Wraps around: after the last of the 40 slots (39) it goes back to 0.
        index = (index + 1) % colors.length;
        String[] items = new String[colors.length];
        for (int i = 0; i < items.length; i++)
            items[i] = KEYS[i] + " = " + Integer.toHexString(colors[i] & 0xFFFFFF).toUpperCase();
        ChoiceList list = new ChoiceList("Редактор тем", 3, items, null);
        // The cursor is placed by pressing Down `index` times, e.g. index 2 -> two presses.
        for (int i = 0; i < index; i++) list.handleKey(Navigator.keyDown);
        list.addCommand(saveCommand);
        list.addCommand(main.instance.backCommand);
        list.setListener(this);
        // This replaces the previous list, and onCommand reads the selection from the new one.
        displayable = list;
    }

    private void pick() {
        // Stops the previous picker before creating a new one, so only one canvas runs at a time.
        if (canvas != null) canvas.running = false;
        // The picker starts from the value stored in the slot.
        color = colors[index];
        canvas = new ColorPickerCanvas(this);
        canvas.start();
    }

    public final void onCommand(Command2 c, MenuCanvas screen) {
        // OK on the list makes the selected row the slot to edit and shows the picker for it.
        if (c == ChoiceList.okCommand) {
            index = displayable.getSelectedIndex();
            pick();
            Navigator.display.setCurrent(canvas);
            return;
        }
        if (c == saveCommand) {
            StringBuffer b = new StringBuffer();
            // Saved as "Key=hex;" pairs in KEYS order, with lower-case hex and no leading zeros,
            // e.g. 0x0000FF -> "FonRGB1=ff;".
            for (int i = 0; i < KEYS.length; i++)
                b.append(KEYS[i]).append('=').append(Integer.toHexString(colors[i] & 0xFFFFFF)).append(';');
            WeatherForecast.writeRecord("user_theme", b.toString());
        }
        // Save and every other command both stop the picker and return to the settings form; only
        // Save writes the record. canvas is set because the constructor already called pick.
        canvas.running = false;
        Navigator.showScreenWithSlide(main.instance.settingsForm, Navigator.slideBack);
    }
}
