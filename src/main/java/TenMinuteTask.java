// TenMinuteTask: every 10 minutes lets the locator switch the forecast to the city the phone is in.
import java.util.TimerTask;

public final class TenMinuteTask extends TimerTask {
    public void run() {
        main.instance.locatorTick();
    }
}
