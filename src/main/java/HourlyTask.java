// HourlyTask: every hour reloads the forecasts of all saved cities.
import java.util.TimerTask;

public final class HourlyTask extends TimerTask {
    public void run() {
        main.instance.refreshList();
    }
}
