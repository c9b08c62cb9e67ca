// Compile-time stand-in of JSR-256 (javax.microedition.sensor): only what Sensors calls; deleted from the build output, never run.
package javax.microedition.sensor;

public final class SensorManager {
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        return null;
    }
}
