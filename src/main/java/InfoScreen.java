// "Проводник": the file explorer of the settings form; a picked file becomes the voice path (main.voicePathField).
public final class InfoScreen implements CommandListener2 {
    public final FileBrowser form = new FileBrowser("Проводник");
    private final FileAccess files = FileAccessProvider.getFileAccess();
    /**
     * When the browser was last left, in ms.
     */
    private long left;

    public InfoScreen() {
        form.addEntries(files.listRoots(), "", null);
        form.addCommand(main.instance.backCommand);
        form.setListener(this);
    }

    public final void onCommand(Command2 c, MenuCanvas screen) {
        String path = form.getCurrentPath();
        if (c == FileBrowser.okCommand) {
            // FileBrowser reports one Fire twice (its Fire command, then the expanding entry): leave only once
            if (path == null || System.currentTimeMillis() - left < 1000) return;
            // A trailing slash marks a directory: it is listed into the browser instead of being
            // chosen.
            if (path.endsWith("/")) {
                // A directory that fails to open is left unexpanded.
                if (files.open(path, 1)) {
                    String[] names = files.list("*", false);
                    files.close();
                    form.addEntries(names, path, null);
                }
                return;
            }
            // the path as AudioPlayer opens it: "file:///" + path
            main.instance.voicePathField.setValue(path);
        }
        // Any other command leaves as well.
        left = System.currentTimeMillis();
        Navigator.showScreenWithSlide(main.instance.settingsForm, Navigator.slideBack);
    }
}
