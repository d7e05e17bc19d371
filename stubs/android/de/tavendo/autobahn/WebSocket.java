package de.tavendo.autobahn;

/**
 * Stand-in for Autobahn-Android's WebSocket interface (de.tavendo.autobahn), which is not served;
 * WebSocketConnection implements it over Java-WebSocket's client.
 */
public interface WebSocket {

    /** Receives the connection's events, always on the main looper. */
    interface ConnectionHandler {

        void onOpen();

        /** code: the WebSocket close code from the peer or Java-WebSocket (e.g. 1000, 1006, -1). */
        void onClose(int code, String reason);

        void onTextMessage(String payload);

        /** Autobahn calls it only when raw text delivery is switched on; this stand-in never does. */
        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);
    }

    void connect(String wsUri, ConnectionHandler wsHandler) throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);
}
