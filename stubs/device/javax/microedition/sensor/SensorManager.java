// Run-time stand-in of the phone's JSR-256 pedometer (javax.microedition.sensor): only what Sensors calls. Never in the MIDlet jar:
// the build moves it to target/sensor-classes, which the tests and `STEPS=n bash stubs/run.sh` put on the classpath.
package javax.microedition.sensor;

public final class SensorManager {
    // the one sensor of this phone, the pedometer; Connector.open reaches it through org.microemu.cldc.sensor.Connection
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"pedometer".equals(quantity)) {
            return new SensorInfo[0];
        }
        return new SensorInfo[]{new SensorInfo() {
            public String getUrl() {
                return "sensor:pedometer";
            }
        }};
    }
}
