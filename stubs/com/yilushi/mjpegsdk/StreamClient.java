/*
 * Stand-in (stubs/) for the MJPEG stream SDK, which no registry serves. The app starts its server
 * and nothing reads what it serves, so this plain stand-in only keeps the one instance and its
 * state. Written from this project's callers.
 */
package com.yilushi.mjpegsdk;

public class StreamClient {
    private static StreamClient instance;
    private boolean serverStarted;

    public static synchronized StreamClient getInstance() {
        if (instance == null) {
            instance = new StreamClient();
        }
        return instance;
    }

    public void startServer() {
        serverStarted = true;
    }
}
