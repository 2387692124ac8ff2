/*
 * Holds at most one socket at a time. It keeps unread bytes between reads, so a frame split across
 * two reads is still delivered whole. A connect that fails and a connection that drops both reach
 * the controller as connectionDidClose. AppConfig must be injected before connect reads the host
 * and port.
 */
package com.ixdaria.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.android.AndroidSocket;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TLS connection to the room server, at the AppConfig keys RoomServerHost and RoomServerPort.
 * It cuts the bytes read into GameMessage frames and hands each message, the connect and the
 * disconnect to MultiplayerController, all on the main thread. Registered as
 * "RoomServerConnection".
 */
public class ServerConnection implements AndroidSocket.AndroidSocketDelegate {
    private static final Logger logger = LoggerFactory.getLogger(ServerConnection.class.getSimpleName());

    private AppConfig appConfig;
    private MultiplayerController<?> multiplayerController;
    private AndroidSocket socket;
    /**
     * Bytes read but not yet part of a whole frame. They are kept ready to read, with the position
     * at the first unread byte. It starts empty.
     */
    private ByteBuffer received = ByteBuffer.allocate(0);

    public ServerConnection() {
        DependencyInjector.requestInjection(this, "AppConfig", "appConfig");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.registerObject(this, "RoomServerConnection");
    }

    /**
     * Opens a new connection, dropping the current one first.
     */
    public void connect() {
        // Removing the delegate before disconnecting stops the old socket's disconnect callback
        // from reaching the controller as if the new connection had closed.
        if (socket != null) {
            socket.setDelegate(null);
            socket.disconnect();
        }

        // Any partial frame left from the old connection is dropped, so it cannot be joined to the
        // new stream's bytes.
        received = ByteBuffer.allocate(0);
        socket = new AndroidSocket(this, new Handler(Looper.getMainLooper()));
        socket.connect(SSLSocketFactory.getDefault(), appConfig.getString("RoomServerHost"), appConfig.getInteger("RoomServerPort"));
    }

    /**
     * The socket is kept after disconnecting, so isConnected then depends on the socket's own
     * state until the next connect replaces it.
     */
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * A message sent while not connected is dropped.
     */
    public void sendMessage(GameMessage message) {
        if (!isConnected()) {
            logger.warn("Not connected, dropping {}", message);
            return;
        }

        socket.send(message.toFrame());
    }

    @Override
    public void socketDidConnect(AndroidSocket socket) {
        multiplayerController.connectionDidOpen();
    }

    @Override
    public void socketDidReadData(AndroidSocket socket, ByteBuffer byteBuffer) {
        // Joins the leftover bytes and the new ones into a buffer of exactly their total size. For
        // example, 3 leftover bytes and 10 new ones give a 13-byte buffer, and flip sets it to
        // read from 0 to 13.
        ByteBuffer buffer = ByteBuffer.allocate(received.remaining() + byteBuffer.remaining());
        buffer.put(received).put(byteBuffer);
        buffer.flip();
        received = buffer;

        GameMessage message;
        // Each pass hands over one whole frame. The loop needs fromFrame to move past the bytes it
        // reads and to return null when only part of a frame remains, so those bytes wait in
        // received for the next read.
        while ((message = GameMessage.fromFrame(received)) != null) {
            multiplayerController.receivedMessage(message);
        }
    }

    @Override
    public void socketDidDisconnect(AndroidSocket socket, Throwable throwable) {
        multiplayerController.connectionDidClose(throwable);
    }

    @Override
    public void socketDidFailToConnect(AndroidSocket socket, Throwable throwable) {
        // A failed connect goes to the same callback as a drop, so the controller has one path for
        // losing the connection.
        multiplayerController.connectionDidClose(throwable);
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }
}
