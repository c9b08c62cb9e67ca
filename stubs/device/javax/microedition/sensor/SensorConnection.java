// Compile-time stand-in of JSR-256 (javax.microedition.sensor): only what Sensors calls; deleted from the build output, never run.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
    Data[] getData(int bufferSize) throws IOException;
}
