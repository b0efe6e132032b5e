/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * A small working server for the SDK's framed TCP protocol, plus its HTTP side (HttpService).
 * Tests start it in-process: {@code new MilatroServer("secret").start()}, then point the client at
 * 127.0.0.1:getPort() and getBaseUrl(). The README starts it with main().
 *
 * Settings (Properties keys; main also reads them as system properties "milatro.KEY" and args KEY=VALUE):
 * port (TCP, 0 = a free port), httpPort (0 = a free port), host (bind address, 127.0.0.1), secret (HS256 key
 * of the access tokens), pingSeconds (20), projectId (1, unless the token has a projectId claim), iceUrls
 * (comma list, default turn:HOST:3478), keyStore (a PKCS12 file with the server's key and certificate: the TCP
 * port then speaks TLS) and keyStorePassword.
 *
 * Each service is one class that registers its handlers with on(EventType, Handler) in its constructor:
 * CoreService and ChatService now; CallService, RoomService and LiveChatService are added beside them in
 * the constructor below. Handlers run one at a time under this object's lock, so services keep plain maps.
 */
public final class MilatroServer {

    private static final Logger LOG = Logger.getLogger(MilatroServer.class.getName());

    public final Properties settings;
    public final CoreService core;
    public final ChatService chat;
    public final HttpService http;
    public final RoomService room;
    public final CallService call;
    public final LiveChatService liveChat;
    private final Map<Short, Handler> handlers = new HashMap<>();
    private final Map<String, List<Connection>> userConnections = new HashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final List<Consumer<Connection>> closeListeners = new ArrayList<>();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final AtomicInteger connectionIds = new AtomicInteger();
    private ServerSocket serverSocket;
    private ScheduledExecutorService pinger;

    public MilatroServer(String secret) {
        this(new Properties());
        settings.setProperty("secret", secret);
    }

    public MilatroServer(Properties settings) {
        this.settings = settings;
        core = new CoreService(this);
        chat = new ChatService(this);
        http = new HttpService(this);
        room = new RoomService(this);
        call = new CallService(this);
        liveChat = new LiveChatService(this);
    }

    public String setting(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    public String getSecret() {
        String secret = settings.getProperty("secret");
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("The server needs the setting secret");
        }
        return secret;
    }

    /**
     * Registers the handler of one service id. A second handler for the same id replaces the first.
     */
    public void on(EventType type, Handler handler) {
        handlers.put(type.code, handler);
    }

    /**
     * Runs when a connection ends, after it has left the user's list (under the server lock).
     */
    public void onClose(Consumer<Connection> listener) {
        closeListeners.add(listener);
    }

    public MilatroServer start() throws IOException {
        getSecret();
        InetAddress host = InetAddress.getByName(setting("host", "127.0.0.1"));
        int port = Integer.parseInt(setting("port", "0"));
        String keyStore = setting("keyStore", "");
        serverSocket = keyStore.isEmpty() ? new ServerSocket(port, 50, host)
                : tlsContext(keyStore).getServerSocketFactory().createServerSocket(port, 50, host);
        http.start(host, Integer.parseInt(setting("httpPort", "0")));
        Thread acceptor = new Thread(this::acceptLoop, "milatro-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        long pingSeconds = Long.parseLong(setting("pingSeconds", "20"));
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "milatro-server-ping");
            thread.setDaemon(true);
            return thread;
        });
        // The client's watchdog closes a link after 60 s without a frame; a PING keeps it open.
        pinger.scheduleAtFixedRate(() -> {
            for (Connection conn : connections) {
                if (conn.userId != null) {
                    conn.send(EventType.PING, null);
                }
            }
        }, pingSeconds, pingSeconds, TimeUnit.SECONDS);
        LOG.info("Milatro stand-in server on tcp " + host.getHostAddress() + ":" + getPort() + ", http " + getBaseUrl());
        return this;
    }

    /**
     * A TLS context with the key and certificate of the PKCS12 file (setting keyStorePassword).
     */
    private SSLContext tlsContext(String path) throws IOException {
        char[] password = setting("keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(MilatroServer.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (pinger != null) {
            pinger.shutdownNow();
        }
        http.stop();
        for (Connection conn : connections) {
            conn.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The HTTP base URL (no trailing slash) for the client's ServerConfig.baseUrl.
     */
    public String getBaseUrl() {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + http.getPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Connection conn = new Connection(connectionIds.incrementAndGet(), socket);
                connections.add(conn);
                Thread reader = new Thread(() -> serve(conn), "milatro-server-conn-" + conn.id);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                if (!serverSocket.isClosed()) {
                    Logger.getLogger(MilatroServer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private void serve(Connection conn) {
        try {
            conn.serve(this);
        } catch (IOException ex) {
            LOG.log(Level.FINE, conn + " ended", ex);
        } finally {
            conn.close();
            connections.remove(conn);
            synchronized (this) {
                if (conn.userId != null) {
                    List<Connection> list = userConnections.get(conn.userId);
                    if (list != null && list.remove(conn) && list.isEmpty()) {
                        userConnections.remove(conn.userId);
                    }
                }
                for (Consumer<Connection> listener : closeListeners) {
                    listener.accept(conn);
                }
            }
        }
    }

    void dispatch(Connection conn, short service, JSONObject body) {
        EventType type = EventType.BY_ID.get((int) service);
        Handler handler = handlers.get(service);
        LOG.fine(conn + " -> " + type + " " + body);
        if (handler == null) {
            LOG.warning("No handler for service " + service + " (" + type + ")");
            return;
        }
        if (conn.userId == null && type != EventType.AUTHEN && type != EventType.PING) {
            LOG.warning(conn + " sent " + type + " before AUTHEN; ignored");
            return;
        }
        synchronized (this) {
            try {
                handler.handle(conn, body);
            } catch (JSONException | RuntimeException ex) {
                Logger.getLogger(MilatroServer.class.getName()).log(Level.SEVERE, type + " " + body, ex);
            }
        }
    }

    /**
     * Adds a logged-in connection to its user's list (AUTHEN calls it).
     */
    synchronized void bind(Connection conn, String userId) {
        if (conn.userId != null) {
            userConnections.getOrDefault(conn.userId, new ArrayList<>()).remove(conn);
        }
        conn.userId = userId;
        userConnections.computeIfAbsent(userId, k -> new ArrayList<>()).add(conn);
    }

    public void send(Connection conn, EventType type, JSONObject body) {
        LOG.fine(conn + " <- " + type + " " + body);
        conn.send(type, body);
    }

    public void sendToUser(String userId, EventType type, JSONObject body) {
        sendToUserExcept(userId, null, type, body);
    }

    /**
     * Sends to every connection of the user but one (null = all), e.g. a push to a sender's other devices.
     */
    public void sendToUserExcept(String userId, Connection except, EventType type, JSONObject body) {
        for (Connection conn : connectionsOf(userId)) {
            if (conn != except) {
                send(conn, type, body);
            }
        }
    }

    public synchronized List<Connection> connectionsOf(String userId) {
        return new ArrayList<>(userConnections.getOrDefault(userId, List.of()));
    }

    public boolean isOnline(String userId) {
        return !connectionsOf(userId).isEmpty();
    }

    /**
     * Closes every link of the user, as a dropped network would; the client sees the end of the stream and
     * reconnects.
     */
    public void dropConnections(String userId) {
        for (Connection conn : connectionsOf(userId)) {
            conn.close();
        }
    }

    /**
     * The stored profile of a user: userId, displayName, avatarUrl and the fields of CHAT_USER_UPDATE_INFO,
     * under the keys GET_USER_INFO answers with.
     */
    public synchronized JSONObject profile(String userId) {
        return profiles.computeIfAbsent(userId, id -> {
            try {
                return new JSONObject().put("userId", id).put("displayName", "").put("avatarUrl", "");
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * A reply body: r and the request's requestId.
     */
    public static JSONObject answer(JSONObject request, int r) throws JSONException {
        return new JSONObject().put("r", r).put("requestId", request.optInt("requestId"));
    }

    /**
     * A reply body with r, the request's requestId and a message text.
     */
    public static JSONObject answer(JSONObject request, int r, String message) throws JSONException {
        return answer(request, r).put("message", message);
    }

    /**
     * Starts the server as a program; settings come from system properties "milatro.KEY" and args
     * KEY=VALUE (for example {@code port=9000 httpPort=9001 secret=devsecret}).
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("milatro.")) {
                settings.setProperty(name.substring(8), System.getProperty(name));
            }
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                settings.setProperty(arg.substring(0, eq).replaceFirst("^--", ""), arg.substring(eq + 1));
            }
        }
        MilatroServer server = new MilatroServer(settings).start();
        System.out.println("tcp port " + server.getPort() + ", http " + server.getBaseUrl());
        Thread.currentThread().join();
    }
}
