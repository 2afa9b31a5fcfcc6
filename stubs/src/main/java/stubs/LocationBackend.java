/*
 * Stand-in for the app's location backend (which can't be had): keeps each POSTed JSON body with its
 * path and X-DeviceID header (see StubServer.received) and answers 200.
 */
package stubs;

import java.io.IOException;

public class LocationBackend extends StubServer {
    public LocationBackend() throws IOException {
    }
}
