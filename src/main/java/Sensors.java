// Sensors: readings of the phone's JSR-256 sensors; channel 3 of the pedometer is today's step count.
import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

public final class Sensors {
    // the channel's latest value, "" when there is no such sensor or channel
    public static String getValue(int channel) {
        try {
            SensorConnection connection = (SensorConnection) Connector.open(SensorManager.findSensors("pedometer", null)[0].getUrl());
            try {
                Data data = connection.getData(1)[channel];
                try {
                    return String.valueOf(data.getIntValues()[0]);
                } catch (IllegalStateException e) {
                    return String.valueOf((long) data.getDoubleValues()[0]);
                }
            } finally {
                connection.close();
            }
        } catch (Throwable e) {
            return "";
        }
    }
}
