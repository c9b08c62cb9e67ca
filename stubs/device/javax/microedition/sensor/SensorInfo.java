// Run-time stand-in of the phone's JSR-256 pedometer (javax.microedition.sensor): only what Sensors calls. Never in the MIDlet jar:
// the build moves it to target/sensor-classes, which the tests and `STEPS=n bash stubs/run.sh` put on the classpath.
package javax.microedition.sensor;

public interface SensorInfo {
    String getUrl();
}
