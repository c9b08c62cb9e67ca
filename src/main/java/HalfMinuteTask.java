// HalfMinuteTask: every 30 s shows the current forecast slot again once the hour has changed.
import java.util.Calendar;
import java.util.TimerTask;

public final class HalfMinuteTask extends TimerTask {
    private int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    public void run() {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (now != hour) {
            hour = now;
            main.instance.refreshCurrent();
        }
    }
}
