package de.tavendo.autobahn;

/**
 * Stand-in for Autobahn-Android's WebSocketException (de.tavendo.autobahn), which is not served:
 * thrown by WebSocketConnection.connect for a bad URI or when already connected.
 */
public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
