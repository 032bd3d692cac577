/*
 * Puts the stand-ins in place for a run, the same for the tests and the start: the bar's server on
 * 127.0.0.1:443 (once a process), trusted by this device, and the device keystore.
 */
package standin;

import java.io.IOException;

public final class StandIns {
    private static BarServer server;

    private StandIns() {}

    public static synchronized BarServer start() throws IOException {
        AndroidKeyStoreStandIn.install();
        if (server == null) {
            BarServer started = new BarServer();
            started.start();
            server = started;
        }
        server.trustOnThisDevice();
        return server;
    }
}
