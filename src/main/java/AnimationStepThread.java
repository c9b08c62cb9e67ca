// AnimationStepThread: one animation step of the weather screen's animation.
public final class AnimationStepThread extends Thread {
    private final main midlet;

    public AnimationStepThread(main midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // Read once so the null check and the call use the same reference.
        WeatherAnimation animation = midlet.weatherAnimation;
        if (animation != null) animation.moveClouds();
    }
}
