// ActionRunner4: one animation step of the weather screen's animation.
public final class ActionRunner4 extends Thread {
    private final main midlet;

    public ActionRunner4(main midlet) {
        this.midlet = midlet;
    }

    public void run() {
        WeatherAnimation animation = midlet.weatherData;
        if (animation != null) animation.moveClouds();
    }
}
