/* Stand-in for Google's Cast SDK (not served by any registry here): a connection to the receiver. */
package com.google.android.gms.cast.framework;

public class Session {
    private final String sessionId;
    boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isConnected() { return connected; }

    public String getSessionId() { return sessionId; }
}
