/*
 * Handles the server's reply to a login request, read on the client's executor, and branches on
 * the status code in "r". Status 0 marks the client connected, stores the user id, project id, ICE
 * servers and client IP, and saves the user on the database executor. It then moves queued packets
 * to the send queue, retries stored push-token registrations and unregistrations, fires the
 * connected event and uploads saved call stats. Status 15 closes the socket and, given a redirect
 * address, starts a new SocketConnectionThread aimed at it. Any other code closes the socket, may
 * mark the access token invalid and reports a MilatroError.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthenHandler extends RequestHandler {

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        // Login handling is handed to the executor from client.getExecutor() instead of running inline here.
        client.getExecutor().execute(() -> {
            handleLogin(packet, client);
        });
    }

    /**
     * parseData() runs first because the getters below read the parsed jsonData. A JSONException
     * thrown by any read that is not caught closer ends the method at the final catch, so the
     * steps after that point are skipped.
     */
    public final void handleLogin(Packet packet, MilatroClient client) {
        packet.parseData();
        try {
            // 0 means success and 15 a redirect; every other value is treated as a failure code
            // and mapped to a message further down.
            int status = packet.getRequiredInt("r");
            boolean isChatAgent;
            if (status == 0) {
                client.connected = true;
                // The accepted token is valid again, so tokens marked invalid by earlier failed
                // logins are dropped.
                client.invalidTokens.clear();
                JSONObject data = new JSONObject();
                String userId = packet.getRequiredString("userId");
                String displayName = packet.getString("displayName");
                // projectId stays 0 when there is no parsed JSON or it has no "projectId" key.
                int projectId = 0;
                JSONObject jsonData = packet.jsonData;
                if (jsonData != null) {
                    projectId = jsonData.optInt("projectId", 0);
                }
                int connectionId = packet.getInt("connectionId");
                // This is false unless the parsed JSON holds chatAgent = true; it later decides
                // whether chat requests are fetched.
                isChatAgent = packet.jsonData != null && packet.jsonData.optBoolean("chatAgent");

                data.put("userId", userId);
                data.put("connectionId", connectionId);
                JSONArray iceServers = packet.getJsonArray("ice_servers");
                // An absent or empty ice_servers list keeps whatever MilatroVideo.iceServers already
                // holds.
                if (!MediaUtils.isEmpty(iceServers)) {
                    LinkedList<IceServer> list = new LinkedList<>();
                    for (int i = 0; i < iceServers.length(); i++) {
                        JSONObject jsonObject = iceServers.getJSONObject(i);
                        // Every entry needs urls; username and credential may be absent (a STUN
                        // server) and are then empty. A missing urls throws JSONException, which
                        // ends the whole login handling at the outer catch before the user id and
                        // project id are stored.
                        IceServer iceServer = new IceServer(jsonObject.getString("urls"), jsonObject.optString("username"), jsonObject.optString("credential"));
                        list.add(iceServer);
                    }
                    // MilatroVideo.iceServers is static, so the new list replaces the old one for
                    // every reader of that field.
                    MilatroVideo.iceServers = list;
                }
                // These are set before the database write and before the connected event fires, so
                // listeners of that event already see the new ids.
                client.userId = userId;
                client.projectId = projectId;
                // The database write runs on the executor from client.getDatabaseExecutor(), apart from the login
                // work.
                client.getDatabaseExecutor().execute(() -> {
                    // The login work goes on without waiting for this write.
                    addUser(client, userId, displayName);
                });

                String ipAndPort = packet.getString("clientIp");
                if (!MediaUtils.isEmpty(ipAndPort)) {
                    // PatternsCompat.IP_ADDRESS picks the address out of a value that may carry
                    // extra text, such as an address followed by ":port", and only the matched
                    // part is stored as clientIp.
                    Matcher matcher = PatternsCompat.IP_ADDRESS.matcher(ipAndPort);
                    while (matcher.find()) {
                        ipAndPort = ipAndPort.substring(matcher.start(), matcher.end());
                        client.clientIp = ipAndPort;
                    }
                }

                // resend packets queued while not logged in
                PacketSendThread packetSendThread = client.packetSendThread;
                if (packetSendThread != null) {
                    // take() only runs after isEmpty() reports an element, so this drain does not
                    // wait on an empty queue. An interrupt is logged and the loop goes on with the
                    // next element.
                    while (!packetSendThread.pendingQueue.isEmpty()) {
                        try {
                            packetSendThread.sendQueue.put(packetSendThread.pendingQueue.take());
                        } catch (InterruptedException ex) {
                            Logger.getLogger(PacketSendThread.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } else {
                // close the current connection without reconnecting
                SocketConnectionThread currentConnection = client.connectionThread;
                if (currentConnection != null) {
                    ConnectionManager manager = currentConnection.manager;
                    if (manager != null) {
                        // reconnect() only sleeps and opens a new connection while running is
                        // true, so clearing it before close() keeps this manager from retrying.
                        manager.running = false;
                    }
                    currentConnection.close();
                }

                if (status == 15) {
                    // server asks to connect to another server
                    String changeToServer = "";
                    JSONObject jsonObject = packet.jsonData;
                    if (jsonObject != null) {
                        changeToServer = jsonObject.optString("change_to_server", changeToServer);
                    }
                    if (!MediaUtils.isEmpty(changeToServer)) {
                        // The current address is recorded in failedHosts. reconnect()
                        // compares this list against socketAddresses to decide that every server
                        // has failed.
                        if (!ServerConfig.failedHosts.contains(ServerConfig.currentAddress.getIp())) {
                            ServerConfig.failedHosts.add(ServerConfig.currentAddress.getIp());
                        }
                        try {
                            URI uri = new URI(changeToServer);
                            // URI.getPort() returns -1 when the redirect string has no port. The
                            // host is used both as the address and as the name accepted during
                            // SSL.
                            SocketAddress serverSocketAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                            ServerConfig.primaryAddress = serverSocketAddress;
                            ServerConfig.currentAddress = serverSocketAddress;
                            // reconnect() treats serverIndex == -1 as a choice of primaryAddress and rotates
                            // servers only once reconnectAttempts reaches 2. So these values aim the next attempts
                            // at the redirect target.
                            client.serverIndex = -1;
                            client.reconnectAttempts = 0;

                            // This starts as the host name and is replaced below by a resolved
                            // literal address when one is found.
                            String ip = ServerConfig.primaryAddress.getIp();

                            String ipv4 = "";
                            String ipv6 = "";
                            try {
                                // If several addresses of one family come back, the last one wins.
                                // If the lookup fails, both strings stay empty and the host name
                                // is used as it is.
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
                                Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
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
                                Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            // The device's IPv4 support picks the IPv4 result. Without it the IPv6
                            // result is used, and if the chosen family did not resolve, the host
                            // name stays.
                            if (hasIPv4) {
                                if (ipv4 != null && !ipv4.isEmpty()) {
                                    ip = ipv4;
                                }
                            } else if (ipv6 != null && !ipv6.isEmpty()) {
                                ip = ipv6;
                            }

                            // A new manager starts with running true and a 500 ms delay, while the
                            // old one keeps running false and stays stopped.
                            ConnectionManager connectionManager = new ConnectionManager(client);
                            // The secure flag is copied from the connection thread being replaced;
                            // certificates, trust setting and pinned keys come from the client.
                            SocketConnectionThread socketConnectionThread = new SocketConnectionThread(connectionManager, ip, ServerConfig.primaryAddress.getPort(), client.connectionThread.secure, ServerConfig.primaryAddress.getSslAcceptedIP(), client.certificates, client.trustAllCerts, client.pinnedKeys);
                            // The client, the send thread and the watchdog are all pointed at the
                            // new thread, so packets are sent and liveness is checked on it.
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
                                // A failure to start is only logged; the client then keeps the
                                // new, unstarted thread.
                                socketConnectionThread.start();
                            } catch (Exception ex) {
                                Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        // Without a redirect target, no new connection is made and the login
                        // attempt ends here.
                        client.connecting = false;
                    }
                    // Both redirect branches report code 15 with this message and stop; nothing
                    // below runs for status 15.
                    EventManager.notifyConnectionError(client, new MilatroError(status, "Current server is slave."));
                    return;
                }

                // The missing breaks are deliberate. Codes 1 to 8 and 10 all add client.accessToken to
                // client.invalidTokens, while 11, 12 and unknown codes do not. A successful login clears
                // client.invalidTokens at the top.
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        client.invalidTokens.add(client.accessToken);
                }

                // For every failure code that reaches this point, the attempt is over, so the
                // connecting flag is cleared.
                client.connecting = false;
                // Codes without a case below, such as 9 or anything above 12, keep this generic
                // message.
                String message = "Authentication failed.";
                switch (status) {
                    case 1:
                        message = "Access token is missing.";
                        break;
                    case 2:
                        message = "Access token can not be decoded.";
                        break;
                    case 3:
                        message = "Access token format is invalid.";
                        break;
                    case 4:
                        message = "HS256 must be used to generate the access token.";
                        break;
                    case 5:
                        message = "API key is not found.";
                        break;
                    case 6:
                        message = "Access token is expired or invalid.";
                        // Code 6 fires an extra EventManager.notifyRequestNewToken(client) before the generic error
                        // event.
                        EventManager.notifyRequestNewToken(client);
                        break;
                    case 7:
                        message = "Access token payload is incorrect.";
                        break;
                    case 8:
                        message = "Project is not found.";
                        break;
                    case 11:
                        message = "Account expired.";
                        break;
                    case 10:
                        message = "Invalid signature.";
                        break;
                    case 12:
                        message = "Account deactivated.";
                }
                // The error carries the raw status code, so listeners can tell the failure apart
                // from the message alone.
                EventManager.notifyConnectionError(client, new MilatroError(status, message));
                return;
            }

            // retry pending push token registrations
            Context context = client.context;
            String packageName = context.getPackageName();
            // The saved registration is kept per package name, for example "push_register_"
            // followed by the app's package.
            String key = "push_register_" + packageName;
            SessionPreferences.getInstance(context);
            String savedRegistration = SessionPreferences.preferences.getString(key, null);
            if (!MediaUtils.isEmpty(savedRegistration)) {
                try {
                    JSONObject jsonObject = new JSONObject(savedRegistration);
                    String registerStatus = jsonObject.optString("status");
                    // A missing status reads as "", so only an entry marked "registered" is left
                    // alone.
                    if (!registerStatus.equals("registered")) {
                        // A missing token throws JSONException, which the catch below logs. Only
                        // this retry is lost, and the login work goes on.
                        String deviceToken = jsonObject.getString("token");
                        int requestId;
                        // The counter is bumped under lock, so requests taking ids under
                        // the same lock get distinct ones.
                        synchronized (CallbackRegistry.lock) {
                            requestId = ++CallbackRegistry.requestCounter;
                        }
                        RequestSender.registerPushToken(client, deviceToken, packageName, requestId);
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // retry pending push token unregistrations
            SessionPreferences.getInstance(context);
            String savedUnregistrations = SessionPreferences.preferences.getString("push_unregister", null);
            if (savedUnregistrations != null) {
                try {
                    JSONArray jsonArray = new JSONArray(savedUnregistrations);
                    if (!MediaUtils.isEmpty(jsonArray)) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String deviceToken = jsonObject.getString("token");
                            // Each stored entry carries its own user id and project id, which need
                            // not match the user who has just logged in.
                            String userId = jsonObject.getString("user_id");
                            // A bad entry ends the loop at that point; unregistrations sent for
                            // earlier entries stay sent.
                            int projectId = jsonObject.getInt("project_id");
                            int requestId;
                            // Same lock and counter as the registration above, so each request
                            // gets its own id.
                            synchronized (CallbackRegistry.lock) {
                                requestId = ++CallbackRegistry.requestCounter;
                            }
                            RequestSender.unregisterPushToken(client, deviceToken, packageName, userId, projectId, requestId);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // Only the first successful login fires notifyConnected(client, false) and starts the watchdog.
            // Every later one fires notifyConnected(client, true).
            if (!client.loggedInOnce) {
                client.loggedInOnce = true;
                EventManager.notifyConnected(client, false);
                ConnectionWatchdog watchdog = client.watchdog;
                // start() is skipped when the watchdog is already running.
                if (!watchdog.running) {
                    watchdog.start();
                }
            } else {
                EventManager.notifyConnected(client, true);
            }

            if (isChatAgent) {
                // Only chat agents fetch pending chat requests after a login.
                client.getChatRequests(new ChatRequestsCallback(client));
            }

            // send stored call stats in chunks of at most 60 entries
            SessionPreferences.getInstance(context);
            String savedStats = SessionPreferences.preferences.getString("stats", null);
            if (!MediaUtils.isEmpty(savedStats)) {
                // A malformed stored value throws here and is caught by the outer catch. The
                // connected event has already fired by then, so only the stats upload is lost.
                JSONArray jsonArray = new JSONArray(savedStats);
                if (!MediaUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Each entry is expected to hold one key, the call id, and only the
                        // first key returned is read.
                        String callId = jsonObject.keys().next();
                        // The value under the call id is read as an array; a value of any other
                        // type gives null here.
                        JSONArray stats = jsonObject.optJSONArray(callId);
                        if (!MediaUtils.isEmpty(stats)) {
                            if (stats.length() > 60) {
                                JSONArray chunk = new JSONArray();
                                for (int j = 0; j < stats.length(); j++) {
                                    chunk.put(stats.getJSONObject(j));
                                    // A send fires at j = 59, 119, … and on the last index. For
                                    // 150 entries that gives chunks of 60, 60 and 30. Arrays of 60
                                    // or fewer entries go out in one call.
                                    if ((j + 1) % 60 == 0 || j == stats.length() - 1) {
                                        // The device id is fetched again for every chunk that is
                                        // sent.
                                        String deviceId = MediaUtils.getDeviceId(context);
                                        MediaUtils.sendCallStats(context, client.accessToken, callId, deviceId, chunk);
                                        // A fresh array is started after each send, so no entry
                                        // goes out twice.
                                        chunk = new JSONArray();
                                    }
                                }
                            } else {
                                String deviceId = MediaUtils.getDeviceId(context);
                                MediaUtils.sendCallStats(context, client.accessToken, callId, deviceId, stats);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.getLogger(AuthenHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Loads the stored user so its other fields are kept, changes the name only when displayName
     * is not empty, and then writes the record back. The second lookup by id decides between
     * insert and update, so the first login of a user inserts a row and later logins update it.
     */
    public static void addUser(MilatroClient client, String userId, String displayName) {
        ConversationDatabase db = ConversationDatabase.getInstance(client.context);
        User user = db.getUser(userId);
        if (user == null) {
            user = new User(userId);
        }
        if (!MediaUtils.isEmpty(displayName)) {
            user.setName(displayName);
        }
        if (db.getUser(user.getUserId()) == null) {
            db.insertUser(user);
        } else {
            db.updateUser(user);
        }
    }
}
