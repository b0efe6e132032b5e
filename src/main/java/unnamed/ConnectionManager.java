/*
 * Owns inbound frame parsing and reconnection for the client's socket connection. parseFrames
 * splits received bytes into Packets and passes each one to dispatch, which looks up a
 * RequestHandler by service id and runs it. reconnect, given the current thread, waits with a
 * growing delay and, after repeated failures, moves on to the next server in ServerConfig. It then
 * resolves the address, starts a new SocketConnectionThread and points the client, send thread and
 * watchdog at it. The client's serverIndex and reconnectAttempts and the static ServerConfig
 * fields are shared with the redirect path in AuthenHandler; clearing running stops further
 * retries.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConnectionManager {

    public final MilatroClient client;
    /**
     * reconnect() checks this flag, so false stops its sleep and the start of a new connection.
     */
    public boolean running = true;
    public final int initialDelay = 500;
    public final int maxDelay = 2000;
    /**
     * Doubles after each retry, giving waits of 500, 1000 and 2000 ms, then 2000 from there on.
     */
    public int currentDelay = initialDelay;
    /**
     * Once set, this is not cleared here, so one manager reports the -100 error at most once.
     */
    public boolean allServersFailed = false;
    /**
     * Only SocketConnectionThread touches these, on connecting; nothing acts on them.
     */
    public SocketAddress currentServer, connectedServer;
    public boolean reconnecting;

    public ConnectionManager(MilatroClient client) {
        this.client = client;
    }

    /**
     * Handler exceptions are logged rather than rethrown, so parseFrames goes on with the next
     * frames. Packets whose service id has no handler are dropped.
     */
    public final void dispatch(Packet packet, SocketConnectionThread conn) {
        synchronized (CallbackRegistry.connectionLock) {
            if (conn == null) {
                return;
            }
        }
        // Every packet received counts as activity on that connection, whatever its service id.
        conn.lastActivityTime = System.currentTimeMillis();

        RequestHandler handler = RequestHandler.HandlerRegistry.handlers.get(packet.serviceId);
        if (handler != null) {
            try {
                handler.handle(packet, client);
            } catch (Exception ex) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The counters give two tries per server. For example, after a redirect (serverIndex -1,
     * reconnectAttempts 0), two calls use primaryAddress and raise attempts to 2. The third call
     * marks that host failed, moves to socketAddresses[0] and sets attempts to -1, and the
     * increment at the end makes it 0 again.
     */
    public final void reconnect(SocketConnectionThread socketConnectionThread) {
        // The whole body, including the sleep, runs under connectionLock, so dispatch() waits on the
        // same lock meanwhile.
        synchronized (CallbackRegistry.connectionLock) {
            client.connected = false;
            // Listeners are told whether a retry will follow, because running is passed along.
            EventManager.notifyDisconnected(client, running);
            // currentAddress is marked failed only once two attempts on it have been made.
            if (client.reconnectAttempts >= 2) {
                if (!ServerConfig.failedHosts.contains(ServerConfig.currentAddress.getIp())) {
                    ServerConfig.failedHosts.add(ServerConfig.currentAddress.getIp());
                }
                // Fires the -100 error once, when failedHosts has grown to the size of
                // socketAddresses. allServersFailed blocks repeats.
                if (!(ServerConfig.failedHosts.size() != ServerConfig.socketAddresses.size() || allServersFailed)) {
                    allServersFailed = true;
                    EventManager.notifyConnectionError(client, new MilatroError(-100, "Failed to connect after retrying all servers"));
                }
            }
            if (running) {
                // wait before reconnecting, doubling the delay up to maxDelay
                try {
                    Thread.sleep(currentDelay);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                currentDelay *= 2;
                if (currentDelay > maxDelay) {
                    currentDelay = maxDelay;
                }
                // after repeated failures, move on to the next server in the list
                int indexServerAddress = client.serverIndex;
                if (client.reconnectAttempts >= 2) {
                    // Wraps to the start after the last entry: with three servers, index 2 is
                    // greater than 1, so the next choice is 0. A redirect's -1 also goes to 0.
                    if (indexServerAddress == -1 || indexServerAddress > (ServerConfig.socketAddresses.size() - 2)) {
                        indexServerAddress = 0;
                    } else {
                        indexServerAddress++;
                    }
                    client.serverIndex = indexServerAddress;
                    // Set to -1 so that the increment at the end brings the first try on the new
                    // server to 0.
                    client.reconnectAttempts = -1;
                }
                SocketAddress serverSocketAddress = indexServerAddress == -1 ? ServerConfig.primaryAddress : ServerConfig.socketAddresses.get(indexServerAddress);
                // Saved as currentAddress so that a later failed round adds its host to
                // failedHosts.
                ServerConfig.currentAddress = serverSocketAddress;
                String ip = serverSocketAddress.getIp();

                String ipv4 = "";
                String ipv6 = "";
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(ip);
                    if (addresses != null) {
                        for (InetAddress address : addresses) {
                            if (address != null) {
                                if (address instanceof Inet4Address) {
                                    ipv4 = address.getHostAddress();
                                } else if (address instanceof Inet6Address) {
                                    ipv6 = address.getHostAddress();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                boolean hasIPv4 = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null) {
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface netInterface = interfaces.nextElement();
                            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                            if (addresses != null) {
                                while (addresses.hasMoreElements()) {
                                    InetAddress addr = addresses.nextElement();
                                    String host = addr.getHostAddress();
                                    if (host != null && !addr.isLoopbackAddress() && host.length() < 17) {
                                        hasIPv4 = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Same choice as in the redirect path: the IPv4 result when the device has IPv4,
                // otherwise IPv6, and otherwise the unresolved name.
                if (hasIPv4) {
                    if (!MediaUtils.isEmpty(ipv4)) {
                        ip = ipv4;
                    }
                } else if (!MediaUtils.isEmpty(ipv6)) {
                    ip = ipv6;
                }

                int port = serverSocketAddress.getPort();
                // The new thread keeps the old thread's secure setting.
                boolean isSecure = socketConnectionThread.secure;
                String sslAcceptedIP = serverSocketAddress.getSslAcceptedIP();
                socketConnectionThread = new SocketConnectionThread(this, ip, port, isSecure, sslAcceptedIP, client.certificates, client.trustAllCerts, client.pinnedKeys);
                client.connectionThread = socketConnectionThread;
                PacketSendThread packetSendThread = client.packetSendThread;
                if (packetSendThread != null) {
                    packetSendThread.connection = socketConnectionThread;
                }
                ConnectionWatchdog watchdog = client.watchdog;
                if (watchdog != null) {
                    watchdog.connectionThread = socketConnectionThread;
                }
                try {
                    socketConnectionThread.start();
                } catch (Exception ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Counted only when running was true and a new thread was created.
                client.reconnectAttempts += 1;
            }
        }
    }

    // frame layout: 2 header bytes ("ST"), 4-byte payload length, 2-byte service id, payload
    public final void parseFrames(SocketConnectionThread conn, ByteBuffer buffer) {
        // The loop needs at least the 8-byte frame header before it reads anything. A frame whose
        // length is 0 or negative is dispatched with no payload.
        while (buffer.remaining() > 0 && buffer.remaining() >= 8) {
            buffer.mark();
            byte[] header = new byte[2];
            buffer.get(header);
            int dataLen = buffer.getInt();
            short service = buffer.getShort();
            Packet packet = new Packet(service);
            if (dataLen > 0) {
                // For an incomplete payload the position goes back to the frame start, and the
                // loop stops with the partial frame left unread.
                if (buffer.remaining() < dataLen) {
                    buffer.reset();
                    break;
                }
                byte[] payload = new byte[dataLen];
                buffer.get(payload);
                packet.rawData = payload;
                packet.dataLength = dataLen;
            }
            dispatch(packet, conn);
        }
    }
}
