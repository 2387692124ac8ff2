/*
 * Wraps a blocking TCP or TLS socket so that callers on a Handler thread get connect, data and
 * disconnect events through a delegate. connect starts one background thread. That thread opens
 * the socket, checks the TLS host name on non-debug builds, then reads until the stream ends or
 * fails, posting each chunk to the handler. send, the close done by disconnect, and the flush in
 * disconnectAfterWriting all run in order on a single write thread. The connecting and connected
 * flags, with connectingLock guarding the hand-off between disconnect and the connect thread,
 * decide which events reach the delegate.
 */
package com.ixdaria.android;

import android.os.Handler;

import com.ixdaria.dependencies.DependencyInjector;
import com.janoside.exception.ExceptionHandler;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSocket {
    private static final Logger logger = LoggerFactory.getLogger("AndroidSocket");

    private AndroidSocketDelegate delegate;
    String connectedHost;
    int connectedPort;
    private Handler handler;
    private ExecutorService writeExecutorService;

    boolean connecting;
    boolean connected;
    boolean hasConnected;
    /**
     * Shared by the connect thread and disconnect, so that a cancel during connect and the end of
     * that connect are seen in a single order.
     */
    Object connectingLock = new Object();

    Socket socket;
    private ExceptionHandler exceptionHandler;

    public interface AndroidSocketDelegate {
        void socketDidConnect(AndroidSocket socket);
        void socketDidReadData(AndroidSocket socket, ByteBuffer byteBuffer);
        void socketDidDisconnect(AndroidSocket socket, Throwable throwable);
        void socketDidFailToConnect(AndroidSocket socket, Throwable throwable);
    }

    public AndroidSocket(AndroidSocketDelegate delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;

        // A single thread, so writes and the close queued by disconnect run in the order they were
        // submitted.
        writeExecutorService = Executors.newSingleThreadExecutor();

        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
    }

    public void connect(SocketFactory socketFactory, String host, int port) {
        // hasConnected is set even when the attempt fails, so a failed instance cannot retry;
        // create a new one instead.
        if (hasConnected) {
            throw new RuntimeException("Don't re-use an AndroidSocket instance");
        }

        this.connectedHost = host;
        this.connectedPort = port;
        hasConnected = true;
        connecting = true;

        Thread thread = new Thread(() -> {
            try {
                socket = socketFactory.createSocket();
                // Turns off Nagle's algorithm so small writes are sent at once.
                socket.setTcpNoDelay(true);

                SocketAddress socketAddress = new InetSocketAddress(host, port);
                // No timeout is passed, so this blocks until the connection succeeds or the system
                // reports failure.
                socket.connect(socketAddress);

                // We do our own host-verification, but only on non-debug builds
                if (!AndroidUtils.isDebugBuild()) {
                    if (socketFactory instanceof SSLSocketFactory) {
                        // getSession runs the TLS handshake if it has not happened yet, so the
                        // verifier sees the peer's certificate.
                        SSLSession session = ((SSLSocket)socket).getSession();

                        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                        if (!defaultHostnameVerifier.verify(host, session)) {
                            throw new SSLHandshakeException("Expected " + host + ", found " + session.getPeerPrincipal());
                        }
                    }
                }
            } catch (Throwable th) {
                exceptionHandler.handleException(th);
                closeSocketQuietly();

                synchronized (connectingLock) {
                    // If disconnect already cancelled this attempt, it has already told the
                    // delegate, so no failure callback follows.
                    if (connecting) {
                        handler.post(() -> {
                            if (delegate != null) {
                                delegate.socketDidFailToConnect(this, th);
                            }
                        });
                    }
                    return;
                }
            }

            synchronized (connectingLock) {
                // A disconnect during the connect cleared connecting, so the new socket is closed
                // and nothing is reported.
                if (!connecting) {
                    closeSocketQuietly();
                    return;
                }

                connecting = false;
            }

            connected = true;

            // socketDidConnect checks connected again on the handler thread, so a disconnect that
            // happens before this post runs suppresses the callback.
            handler.post(this::socketDidConnect);

            // Reused for every read; each chunk is copied out before posting so the next read
            // cannot overwrite it.
            byte[] buffer = new byte[2048];

            while (true) {
                try {
                    InputStream stream = socket.getInputStream();

                    // Returns whatever has arrived, up to 2048 bytes, so the delegate gets
                    // unframed chunks; for example, 3000 bytes may come as 2048 and then 952.
                    int length = stream.read(buffer);
                    // End of stream: the server closed the connection.
                    if (length == -1) {
                        closeSocketQuietly();
                        handler.post(() -> AndroidSocket.this.socketDidClose(new EOFException("Connection closed by the server")));
                        return;
                    }

                    if (length > 0) {
                        ByteBuffer bb = ByteBuffer.allocate(length);
                        bb.put(buffer, 0, length);
                        ((Buffer)bb).flip();

                        handler.post(() -> AndroidSocket.this.socketDidReadData(bb));
                    }
                } catch (Throwable th) {
                    // Also reached when disconnect closes the socket; connected is already false
                    // then, so socketDidClose stays silent.
                    exceptionHandler.handleException(th);

                    closeSocketQuietly();
                    handler.post(() -> AndroidSocket.this.socketDidClose(th));
                    break;
                }
            }
        });
        thread.start();
    }

    public void send(byte[] data) {
        // Only the flag is checked here. The write runs later on the write thread, and if it fails
        // that arrives as a disconnect on the handler.
        if (!connected) {
            throw new RuntimeException("Attempt to send data on a socket that isn't connected");
        }

        writeExecutorService.execute(() -> {
            try {
                socket.getOutputStream().write(data);
            } catch (Throwable th) {
                exceptionHandler.handleException(th);

                handler.postDelayed(() -> AndroidSocket.this.socketDidClose(th), 0);
            }
        });
    }

    protected void socketDidConnect() {
        if (connected) {
            if (delegate != null) {
                delegate.socketDidConnect(this);
            }
        }
    }

    protected void socketDidReadData(ByteBuffer byteBuffer) {
        if (connected) {
            if (delegate != null) {
                delegate.socketDidReadData(this, byteBuffer);
            }
        }
    }

    /**
     * Clears connected before notifying, so only the first close reaches the delegate.
     */
    protected void socketDidClose(Throwable throwable) {
        if (connected) {
            connected = false;

            if (delegate != null) {
                delegate.socketDidDisconnect(this, throwable);
            }
        }
    }

    /**
     * When connected, the close waits behind queued writes, while the delegate is told at once, on
     * the caller's thread, with a null cause. During a connect it only cancels, and the connect
     * thread closes the socket later. Otherwise it does nothing.
     */
    public void disconnect() {
        if (connected) {
            connected = false;

            writeExecutorService.execute(() -> {
                try {
                    socket.close();
                } catch (Throwable th) {
                    exceptionHandler.handleException(th);
                    logger.debug("Exception closing socket", th);
                }
            });

            if (delegate != null) {
                delegate.socketDidDisconnect(this, null);
            }
        } else {
            boolean cancelledConnect = false;

            synchronized (connectingLock) {
                if (connecting) {
                    connecting = false;
                    cancelledConnect = true;
                }
            }

            if (cancelledConnect) {
                if (delegate != null) {
                    delegate.socketDidDisconnect(this, null);
                }
            }
        }
    }

    public void disconnectAfterWriting() {
        // Queued after pending writes, so they finish before the flush and before the disconnect
        // posted to the handler.
        writeExecutorService.execute(() -> {
            try {
                socket.getOutputStream().flush();
            } catch (Throwable th) {
                exceptionHandler.handleException(th);
            }

            // Disconnect later
            handler.postDelayed(this::disconnect, 0);
        });
    }

    private void closeSocketQuietly() {
        try {
            // socket is null when createSocket itself failed.
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable th) {
            logger.debug("Exception closing socket", th);
        }
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setDelegate(AndroidSocketDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getConnectedHost() {
        return connectedHost;
    }

    public int getConnectedPort() {
        return connectedPort;
    }
}
