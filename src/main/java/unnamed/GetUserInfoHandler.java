/*
 * Handles the server's reply to a user-info request. It turns the users array into User objects,
 * gives them to the CallbackListener registered under requestId, and stores them in
 * ConversationDatabase on the database executor. While building the list it also releases packets
 * held in ResponseQueues for each returned user id, passing them to the connection thread's
 * manager. handle starts the work on the client's executor, so parsing and the database write run
 * on different executors.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetUserInfoHandler extends RequestHandler {
    public static void handleUserList(Packet packet, final MilatroClient client) {
        packet.parseData();
        try {
            int r = packet.getRequiredInt("r");
            Integer requestId = packet.getRequiredInt("requestId");
            CallbackListener listener = CallbackRegistry.callbackListeners.get(requestId);
            // A non-zero r reports MilatroError(r, "SERVER ERROR") and ignores any users in the
            // packet.
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "SERVER ERROR"));
                    return;
                }
                return;
            }
            JSONArray arrUsers = (JSONArray) packet.getValue("users");
            // An empty user array is reported as error -3, "No user found", not as a successful
            // empty list.
            if (MediaUtils.isEmpty(arrUsers)) {
                if (listener != null) {
                    listener.onError(new MilatroError(-3, "No user found"));
                    return;
                }
                return;
            }
            final ArrayList<User> users = new ArrayList<>();
            for (int i = 0; i < arrUsers.length(); i++) {
                JSONObject jsonUser = arrUsers.getJSONObject(i);
                // userId is required. A user without it throws JSONException, which abandons the
                // whole reply: earlier users' held packets have already been dispatched, but no
                // user is stored and the listener is not called.
                String userId = jsonUser.getString("userId");
                // The other fields use optString, so a missing field becomes an empty string
                // instead of an error.
                String name = jsonUser.optString("displayName");
                String avatarUrl = jsonUser.optString("avatarUrl");
                String email = jsonUser.optString("email");
                String phone = jsonUser.optString("phone");
                String location = jsonUser.optString("location");
                String browser = jsonUser.optString("browser");
                String platform = jsonUser.optString("platform");
                String device = jsonUser.optString("device");
                String ipAddress = jsonUser.optString("ipaddress");
                String hostName = jsonUser.optString("hostname");
                String userAgent = jsonUser.optString("useragent");
                User user = new User(userId);
                user.setName(name);
                user.setAvatarUrl(avatarUrl);
                user.setEmail(email);
                user.setPhone(phone);
                user.setLocation(location);
                user.setBrowser(browser);
                user.setPlatform(platform);
                user.setDevice(device);
                user.setIpAddress(ipAddress);
                user.setHostName(hostName);
                user.setUserAgent(userAgent);
                users.add(user);
                // Dispatch the packets queued for this user
                Queue<Packet> queue = ResponseQueues.queues.get(userId);
                if (queue != null) {
                    while (!queue.isEmpty()) {
                        Packet queued = queue.remove();
                        // Held packets are dispatched on this thread, before the next user is
                        // parsed and before the database write is even queued. Removing the entry
                        // after draining leaves no empty queue in the map for this user.
                        client.connectionThread.manager.dispatch(queued, client.connectionThread);
                    }
                    ResponseQueues.queues.remove(userId);
                }
            }
            // Users are stored on the database executor, so the listener may run before the rows
            // are written.
            client.getDatabaseExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    GetUserInfoHandler.updateUsers(users, client);
                }
            });
            if (listener != null) {
                listener.onSuccess(users);
            }
        } catch (JSONException e) {
            Logger.getLogger(GetUserInfoHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Upserts each user: when getUserId finds an existing row, it is updated with the fetched
     * values; otherwise the user is inserted. An empty list changes nothing.
     */
    public static void updateUsers(List<User> users, MilatroClient client) {
        if (!MediaUtils.isEmpty(users)) {
            for (int i = 0; i < users.size(); i++) {
                User fetched = users.get(i);
                ConversationDatabase db = ConversationDatabase.getInstance(client.context);
                User user = db.getUser(fetched.getUserId());
                if (user == null) {
                    db.insertUser(fetched);
                } else {
                    db.updateUser(fetched);
                }
            }
        }
    }

    @Override
    public final void handle(final Packet packet, final MilatroClient client) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                GetUserInfoHandler.handleUserList(packet, client);
            }
        });
    }
}
