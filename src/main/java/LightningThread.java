// lightning flash thread
final class LightningThread extends Thread {

    /**
     * Supplies the running flag that ends the loop and the Random shared with the animation.
     */
    private final WeatherAnimation owner;

    LightningThread(WeatherAnimation owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            while (owner.running) {
                Navigator.display.flashBacklight(100);
                Navigator.vibrate("100v");
                Navigator.display.flashBacklight(0);
                try {
                    // nextLong() % 60000 lies in -59999..59999, so the absolute value gives a
                    // pause of up to about one minute between flashes.
                    Thread.sleep(Math.abs(owner.random.nextLong() % 60000L));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
