// Run-time stand-in of the phone's JSR-256 pedometer (javax.microedition.sensor): only what Sensors calls. Never in the MIDlet jar:
// the build moves it to target/sensor-classes, which the tests and `STEPS=n bash stubs/run.sh` put on the classpath.
// MicroEmulator's Connector.open("sensor:...") loads this class; the step count is the system property standin.steps (STEPS).
package org.microemu.cldc.sensor;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, SensorConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    // one Data a channel; the pedometer's channel 3 holds today's steps, the others have no readings here
    public Data[] getData(int bufferSize) {
        Data[] channels = new Data[4];
        for (int i = 0; i < channels.length; i++) {
            final int[] values = i == 3 ? new int[]{Integer.parseInt(System.getProperty("standin.steps"))} : new int[0];
            channels[i] = new Data() {
                public int[] getIntValues() {
                    return values;
                }

                public double[] getDoubleValues() {
                    throw new IllegalStateException("int data");
                }
            };
        }
        return channels;
    }

    public void close() {
    }
}
