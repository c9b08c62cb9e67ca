/**
 * Calls the canvas's refresh, then sleeps one second, repeating until running is cleared;
 * exceptions are swallowed and looping continues.
 */
final class RefreshThread extends Thread {
    private final MenuCanvas canvas;

    RefreshThread(MenuCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (this.canvas.running) {
            try {
                this.canvas.refresh();
                Thread.sleep(1000L);
            } catch (Exception e) {
                ;
            }
        }

    }
}
