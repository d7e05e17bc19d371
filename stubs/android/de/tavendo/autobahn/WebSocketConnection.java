package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

/**
 * Stand-in for Autobahn-Android's WebSocketConnection (de.tavendo.autobahn), which is not served.
 * It hands on to Java-WebSocket's client (org.java_websocket) and, as Autobahn does, delivers
 * every handler callback on the main looper. Text sent while not connected is dropped.
 */
public class WebSocketConnection implements WebSocket {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocketClient client;
    private URI wsUri;
    private ConnectionHandler wsHandler;

    @Override
    public void connect(String wsUri, ConnectionHandler wsHandler) throws WebSocketException {
        if (isConnected()) {
            throw new WebSocketException("already connected");
        }
        try {
            this.wsUri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI");
        }
        String scheme = this.wsUri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        this.wsHandler = wsHandler;
        open();
    }

    /** Connects again to the last URI with the last handler; false when connected or never used. */
    public boolean reconnect() {
        if (!isConnected() && wsUri != null) {
            open();
            return true;
        }
        return false;
    }

    @Override
    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    @Override
    public void sendTextMessage(String payload) {
        try {
            if (client != null) {
                client.send(payload);
            }
        } catch (WebsocketNotConnectedException e) {
            // dropped, as Autobahn drops messages for a closed connection
        }
    }

    private void open() {
        if (client != null) {
            // a connection still opening or dead is dropped, so one socket stays
            client.close();
        }
        final ConnectionHandler handler = wsHandler;
        client = new WebSocketClient(wsUri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows with the reason
            }
        };
        client.setDaemon(true);
        client.connect();
    }
}
