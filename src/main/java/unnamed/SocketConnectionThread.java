/*
 * Owns one plain or TLS socket to a chat server and runs its read loop on its own thread. The
 * constructor takes a plain socket, or one from a static SSL factory that is rebuilt only when the
 * certificate list or the trust-all flag changes. run() connects and checks the peer by hostname
 * or pinned public keys. It then queues an authentication packet on the client's send thread and
 * feeds received bytes through readBuffer into ConnectionManager.parseFrames. When the loop ends,
 * it closes the socket and hands itself to manager.reconnect. writePacket frames outgoing packets
 * onto the stream that connect opened.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;
import android.util.Base64;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.Certificate;

public final class SocketConnectionThread extends Thread {

    public final InetSocketAddress address;
    public final ConnectionManager manager;
    public InputStream inputStream;
    public OutputStream outputStream;
    public final Socket socket;
    public int connectTimeout = 15000; //ms
    /**
     * Accumulates bytes across reads so that parseFrames can work on data spanning several reads.
     * It holds at most 5 MiB of unconsumed bytes.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocateDirect(5 * 1024 * 1024);
    public final boolean secure;
    public final String host;
    public final boolean trustAllCerts;
    public final List<String> pinnedKeys;

    /**
     * These are static, so all instances share them. They are set or replaced only in the
     * constructor.
     */
    public static SSLSocketFactory sslSocketFactory;
    public static HostnameVerifier hostnameVerifier;
    // The trust settings sslSocketFactory was made with; other settings make a new factory.
    public static List<MilatroCertificate> factoryCertificates;
    public static boolean factoryTrustAllCerts;

    public long lastActivityTime = System.currentTimeMillis();
    /**
     * Becomes true only after a successful connect, and isActive requires it.
     */
    public boolean connected = false;

    public SocketConnectionThread(ConnectionManager manager, String ip, final int port,
            final boolean secure, final String hostName, final List<MilatroCertificate> certificates, final boolean trustAllCerts, final List<String> pinnedKeys) {
        super("io-thread");
        this.address = new InetSocketAddress(ip, port);
        this.manager = manager;
        this.secure = secure;
        this.host = hostName;
        this.trustAllCerts = trustAllCerts;
        this.pinnedKeys = pinnedKeys;
        if (secure) {
            // The factory is built when none exists or when the trust settings differ from the
            // cached ones. For example, a connection with trustAllCerts false followed by one with
            // true builds two factories in turn, while equal certificate lists reuse the cached
            // one.
            if (sslSocketFactory == null || factoryTrustAllCerts != trustAllCerts || !Objects.equals(factoryCertificates, certificates)) {
                // Cleared first so that a failed build leaves no factory made for the previous
                // settings.
                sslSocketFactory = null;
                factoryCertificates = certificates;
                factoryTrustAllCerts = trustAllCerts;
                try {
                    sslSocketFactory = new SslSocketFactoryBuilder(certificates, trustAllCerts).createSocketFactory();
                } catch (final NoSuchAlgorithmException | KeyManagementException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
                // The platform's default HTTPS hostname verifier is used when no keys are pinned.
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            Socket sslSocket = null;
            try {
                sslSocket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
            this.socket = sslSocket;
        } else {
            this.socket = new Socket();
        }
    }

    /**
     * Connects within timeoutMs and, for TLS, handshakes and checks the peer. It returns true with
     * both streams open. It returns false on any IOException, including a failed check, or on an
     * IllegalArgumentException such as a negative timeout.
     */
    public boolean connect(int timeoutMs) {
        this.connectTimeout = timeoutMs;
        boolean isValid = true;
        try {
            socket.connect(address, this.connectTimeout);
            if (secure) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.addHandshakeCompletedListener((HandshakeCompletedEvent event) -> {
                    // nothing to do once the handshake completes
                });

                // The handshake is started explicitly so that certificate problems surface here,
                // not on the first read or write.
                sslSocket.startHandshake();
                // fails with SSLPeerUnverifiedException when the peer is not verified
                Objects.toString(sslSocket.getSession().getPeerPrincipal());
                // With trustAllCerts set, no hostname or key check runs and isValid stays true.
                if (!trustAllCerts) {
                    if (MediaUtils.isEmpty(this.pinnedKeys)) {
                        isValid = hostnameVerifier.verify(host, sslSocket.getSession());
                    } else {
                        try {
                            // With pinned keys, the peer is valid only if one of its certificates
                            // has a Base64-encoded public key equal to a pinned key. The search
                            // stops at the first match.
                            isValid = false;
                            for (final Certificate certificate : sslSocket.getSession().getPeerCertificates()) {
                                if (MediaUtils.isEmpty(this.pinnedKeys)) {
                                    break;
                                }

                                for (int i = 0; i < this.pinnedKeys.size(); i++) {
                                    String pinnedKey = this.pinnedKeys.get(i);
                                    byte[] publicKey = certificate.getPublicKey().getEncoded();
                                    String base64Key = Base64.encodeToString(publicKey, Base64.DEFAULT);
                                    // Base64.DEFAULT inserts line breaks, so both strings are
                                    // trimmed and stripped of newlines before comparing. A pinned
                                    // key written across two lines still matches.
                                    pinnedKey = pinnedKey.trim().replaceAll("\n", "");
                                    base64Key = base64Key.trim().replaceAll("\n", "");
                                    if (base64Key.equals(pinnedKey)) {
                                        isValid = true;
                                        break;
                                    }
                                }
                                if (isValid) {
                                    break;
                                }
                            }
                        } catch (SSLPeerUnverifiedException ex) {
                            throw new RuntimeException(ex);
                        }

                    }
                }
                if (!isValid) {
                    // The socket is closed before throwing so a rejected peer's connection does
                    // not stay open. The IOException is caught below, and connect returns false.
                    if (this.socket.isConnected() && !this.socket.isClosed()) {
                        try {
                            this.socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    Principal peerPrincipal = sslSocket.getSession().getPeerPrincipal();
                    throw new IOException("SSL/TLS - Hostname not valid: " + this.host + ";" + " PeerPrincipal: " + peerPrincipal);
                }
            }
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            this.connected = true;
            return true;
        } catch (IOException ex) {
            if (ex instanceof SSLHandshakeException) {
                if (!MediaUtils.isEmpty(ex.getMessage()) && ex.getMessage().startsWith("Unacceptable certificate")) {
                    // This certificate failure is the only one reported to listeners. Other
                    // connect failures just return false and lead to manager.reconnect through
                    // run().
                    synchronized (CallbackRegistry.connectionLock) {
                        EventManager.notifyConnectionError(this.manager.client, new MilatroError(-101, "Certificate is invalid"));
                    }
                }
            }
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public void run() {
        // If connect fails, the read loop is skipped and the thread goes straight to close and
        // reconnect.
        if (connect(connectTimeout) && socket.isConnected()) {
            final MilatroClient client = manager.client;
            // Records which server succeeded and resets the reconnect count, now that a connection
            // is open.
            manager.connectedServer = manager.currentServer;
            client.reconnectAttempts = 0;
            // send authentication packet
            final Packet authPacket = new Packet(EventType.AUTHEN);
            authPacket.put("accesstoken", client.accessToken);
            synchronized (CallbackRegistry.lock) {
                // The id is taken from the same shared counter as other requests, under its lock.
                authPacket.put("requestId", ++CallbackRegistry.requestCounter);
            }
            authPacket.put("sdkVersion", "2.1.3");
            final Point displaySize = MediaUtils.getDisplaySize(client.context);
            authPacket.put("screenSize", displaySize.x + "x" + displaySize.y);
            authPacket.put("platformVersion", Build.VERSION.RELEASE);
            authPacket.put("deviceName", Build.MODEL);
            authPacket.put("platform", 2);
            authPacket.put("deviceId", MediaUtils.getDeviceId(client.context));
            // A new session id, made of the device id and the current millis, is created only
            // until the client has logged in once. After that, the stored id is sent again on each
            // reconnect.
            if (!client.loggedInOnce) {
                String sessionId = MediaUtils.getDeviceId(client.context) + "-" + System.currentTimeMillis();
                client.sessionId = sessionId;
                authPacket.put("sessionId", sessionId);
            } else {
                authPacket.put("sessionId", client.sessionId);
            }

            final PacketSendThread sendThread = client.packetSendThread;
            if (sendThread != null) {
                // The authentication packet is queued, not written here. If the client has no send
                // thread, it is not sent.
                sendThread.enqueue(authPacket);
            }

            // A working connection clears the record of failed hosts.
            ServerConfig.failedHosts.clear();
            manager.reconnecting = false;
            // isConnected stays true after the socket is closed, so the loop really ends on end of
            // stream (-1) or on an IOException.
            while (socket.isConnected()) {
                try {
                    // Each read copies up to 4096 bytes into readBuffer. After flip, parseFrames
                    // reads from the position, and compact moves whatever it left unread to the
                    // front. For example, if 4096 bytes arrive and 3000 are consumed, 1096 bytes
                    // wait for the next read.
                    byte[] chunk = new byte[4096];
                    int bytesRead = inputStream.read(chunk);
                    if (bytesRead > 0) {
                        readBuffer.put(chunk, 0, bytesRead);
                        readBuffer.flip();
                        manager.parseFrames(this, readBuffer);
                        readBuffer.compact();
                    } else if (bytesRead < 0) {
                        break;
                    }
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    break;
                }
            }
        }
        // Close and reconnect run on every exit: a failed connect, a stream closed by the peer, or
        // a failed read.
        close();
        manager.reconnect(this);
    }

    /**
     * The socket is null when TLS socket creation threw in the constructor, so it is checked
     * first.
     */
    public boolean isActive() {
        return socket != null
                && connected && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        // isConnected stays true after close, so the isClosed check keeps the socket from being
        // closed twice.
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Each frame is the header bytes, a 4-byte big-endian length, a 2-byte serviceId and then the
     * body. Since 8 extra bytes are allocated, header must be 2 bytes long; a 100-byte body gives
     * a 108-byte buffer.
     */
    public void writePacket(final Packet packet) {
        // jsonData is serialized only when the packet has no body yet (dataLength 0). A packet
        // whose dataLength is already set keeps its rawData.
        if (packet.jsonData != null && packet.dataLength == 0) {
            // StandardCharsets needs API level 19, so older devices pass the charset by name. If
            // UTF-8 is unsupported, the packet is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                packet.rawData = packet.jsonData.toString().getBytes(StandardCharsets.UTF_8);
                packet.dataLength = packet.rawData.length;
            } else {
                try {
                    packet.rawData = packet.jsonData.toString().getBytes("UTF-8");
                    packet.dataLength = packet.rawData.length;
                } catch (UnsupportedEncodingException ex) {
                    return;
                }
            }
        }
        final ByteBuffer buffer = ByteBuffer.allocate(8 + packet.dataLength);
        buffer.put(Packet.header);
        buffer.putInt(packet.dataLength);
        buffer.putShort(packet.serviceId);
        buffer.put(packet.rawData);
        buffer.flip();

        // Nothing is written before connect has opened the output stream. A write error is logged
        // and that packet is lost.
        if (outputStream != null && socket.isConnected()) {
            try {
                outputStream.write(buffer.array(), 0, buffer.remaining());
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
