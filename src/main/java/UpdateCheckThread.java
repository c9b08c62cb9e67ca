/*
 * Runs the start-up work on a background thread. If automatic checks are on, it downloads a
 * descriptor over HTTP, finds the MIDlet-Version line and shows both the installed and published
 * versions. Then it optionally loads shortiki, sets midlet.step to 5 and 6 around starting three
 * repeating timers, and on first run shows help and a notice. A failed update check is reported
 * through showError and does not stop the later steps.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class UpdateCheckThread extends Thread {
  private final main midlet;

  UpdateCheckThread(main midlet) {
    this.midlet = midlet;
  }

  public final void run() {
    if (this.midlet.autoCheckUpdates) {
      try {
        HttpConnection connection = (HttpConnection) Connector.open("http://updates.example/Weather.jad");
        connection.setRequestMethod("GET");
        // The User-Agent is the device platform property, a slash and a random number.
        connection.setRequestProperty("User-Agent", new StringBuffer().append(System.getProperty("microedition.platform")).append("/").append(Math.abs(new Random().nextInt())).toString());
        connection.setRequestProperty("Accept-Language", "ru-ru,ru;");

        if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
          InputStream input = connection.openInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[128];

          int read;
          // Reads in 128-byte chunks until read returns -1, gathering the whole body in memory.
          do {
            if ((read = input.read(buffer, 0, buffer.length)) != -1) {
              output.write(buffer, 0, read);
            }

          }
          while (read != -1);

          byte[] data = output.toByteArray();
          input.close();

          connection.close();
          // Decodes with the platform default encoding before splitting into lines.
          String text = new String(data);
          String[] lines = WeatherForecast.splitString(text, "\n");

          // Compare the installed version with the one in the published descriptor
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("MIDlet-Version")) {
              // For "MIDlet-Version: 1.2.3", parts[1] is " 1.2.3" and is trimmed to "1.2.3".
              String[] parts = WeatherForecast.splitString(lines[i], ":");
              main.showDialog("Информация о версиях", new StringBuffer().append("Ваша версия: ").append(this.midlet.getAppProperty("MIDlet-Version").trim()).append("\nПоследняя версия: ").append(parts[1].trim()).toString(), 4000);
              break;
            }
          }
        }
      } catch (Throwable e) {
        this.midlet.showError(e.toString());
      }
    }
    if (this.midlet.showShortiki) {
      this.midlet.shortiki = PlaceSearch.loadShortiki();
    }
    this.midlet.step = 5;
    // Timer.schedule takes milliseconds, so the tasks first run after, and then repeat every, one
    // hour, ten minutes and thirty seconds.
    Timer hourlyTimer = new Timer();
    HourlyTask hourlyTask = new HourlyTask();
    hourlyTimer.schedule(hourlyTask,3600000,3600000);
    Timer tenMinuteTimer = new Timer();
    TenMinuteTask tenMinuteTask = new TenMinuteTask();
    tenMinuteTimer.schedule(tenMinuteTask,600000,600000);
    Timer halfMinuteTimer = new Timer();
    HalfMinuteTask halfMinuteTask = new HalfMinuteTask();
    halfMinuteTimer.schedule(halfMinuteTask,30000,30000);
    this.midlet.step = 6;
    // Help and the notice appear only after the timers have started.
    if (this.midlet.firstRun) {
      this.midlet.showHelp();
      main.showDialog("ВНИМАНИЕ!!!", "\nВедеться автоматический сбор данных, необходимых для устранений и анализа ошибок работы. Приняв условия успользования программой, Вы автоматически соглашаетесь на сбор информации о выполнении работы программы на вашем телефоне. \n ", -2);
    }
  }
}
