// Compile-time stand-in of JSR-256 (javax.microedition.sensor): only what Sensors calls; deleted from the build output, never run.
package javax.microedition.sensor;

public interface Data {
    int[] getIntValues();

    double[] getDoubleValues();
}
