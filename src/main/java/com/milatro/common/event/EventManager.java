/*
 * Fans out client notifications along two paths: the SDK listener lists held by MilatroClient,
 * each callback run as its own task on the client's executor, and tag-keyed EventReceiver
 * subscribers reached through a process-wide singleton. Each static notify method first schedules
 * the listener callbacks, then builds an Event whose tag is an EventNotify string and whose
 * payload uses EventConstants keys, and hands it to sendEvent. registerEvent, unregisterEvent and
 * sendEvent all post to the main looper with zero delay, so subscriptions and deliveries made from
 * one thread take effect in the order they were posted. The tag-to-receivers map is the shared
 * state those posted runnables read and change.
 */
package com.milatro.common.event;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.MilatroObject;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.MediaUtils;

public class EventManager {


    //region properties
    @VisibleForTesting
    public static volatile EventManager instance;
    /**
     * Receivers per event tag, kept in registration order; a tag's list is created on first add
     * and stays in the map, possibly empty, after its last receiver is removed.
     */
    public final HashMap<String,List<EventReceiver>> receiversByTag;
    /**
     * Last receiver id handed out, shared by all tags; because addReceiver pre-increments from 0,
     * the first id is 1.
     */
    public int receiverIdCounter;
    //endregion
    public EventManager() {
        receiversByTag = new HashMap<>();
        receiverIdCounter = 0;
    }
    /**
     * Stamps the receiver with its tag and a fresh id, then appends it to that tag's list; it runs
     * on the caller's thread, while registerEvent posts it to the main thread instead.
     */
    public final void addReceiver(EventReceiver receiver,String tag) {
        int receiverId;
        // Only the id allocation is locked, on the class, so two threads adding at once still get
        // distinct ids; the map updates that follow are not under this lock.
        synchronized (EventManager.class) {
            receiverId = ++receiverIdCounter;
        }
        // Registering the same receiver object again overwrites these fields, so removeReceiver
        // later searches only the list for its newest tag.
        receiver.tag = tag;
        receiver.receiverId = receiverId;
        List<EventReceiver> receivers = receiversByTag.get(tag);
        // When MediaUtils.isEmpty reports the tag's list empty, a new list is made and put into
        // the map, replacing any empty list left there.
        if(MediaUtils.isEmpty(receivers)){
            receivers = new ArrayList<>();
        }
        receivers.add(receiver);
        receiversByTag.put(tag, receivers);
    }
    /**
     * Removes the entry whose receiverId equals the given receiver's, looked up under the
     * receiver's current tag; a null receiver, an unknown tag or an empty list leaves the map
     * unchanged.
     */
    public final void removeReceiver(EventReceiver receiver) {
        if(receiver==null){
            return;
        }
        List<EventReceiver> receivers = receiversByTag.get(receiver.tag);
        if(MediaUtils.isEmpty(receivers)){
            return;
        }
        // Linear scan that removes only the first entry with a matching id and then stops, so it
        // never reads the shifted index after the removal.
        for(int i=0;i<receivers.size();i++){
            if(receivers.get(i).receiverId==receiver.receiverId){
                receivers.remove(i);
                break;
            }
        }
        //update
        receiversByTag.put(receiver.tag, receivers);
    }
    // Registration, removal and dispatch all run on the main thread
    public void registerEvent(EventReceiver receiver,String tag) {
        // Zero-delay posting queues the add behind anything already posted, so the receiver is not
        // yet in the map when registerEvent returns and misses events whose dispatch runnable was
        // queued earlier.
        Runnable delayedRunnable = () -> addReceiver(receiver,tag);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(delayedRunnable, 0);
    }
    public void unregisterEvent(EventReceiver receiver) {
        // Removal is deferred the same way, so a receiver can still get events whose dispatch was
        // posted before this call.
        Runnable delayedRunnable = () -> removeReceiver(receiver);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(delayedRunnable, 0);
    }
    /**
     * Delivers the event on the main thread to every receiver registered under event.getTag(), in
     * registration order.
     */
    public void sendEvent(Event event) {
        Runnable delayedRunnable = () -> {
            // The tag lookup happens when the runnable runs, not when sendEvent is called, so it
            // sees every add and remove posted before it.
            List<EventReceiver> receivers = receiversByTag.get(event.getTag());
            if(MediaUtils.isEmpty(receivers)){
                return;
            }
            for(int i = 0;i<receivers.size();i++){
                EventReceiver eventReceiver = receivers.get(i);
                // Null entries are skipped and the loop continues with the next receiver.
                if(eventReceiver!= null) {
                    eventReceiver.onReceive(event);
                }
            }
        };
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(delayedRunnable, 0);
    }
    /**
     * Double-checked lazy creation: the volatile field lets the unlocked first check see a fully
     * built instance, and the class lock stops two threads from both creating one; tests can set
     * the public field directly.
     */
    public static EventManager getInstance(){
        if(instance==null){
            synchronized (EventManager.class){
                if(instance==null){
                    instance = new EventManager();
                }
            }
        }
        return instance;
    }

    //region Notify
    public static void notifyConnected(MilatroClient client, boolean isReconnecting) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                // Each task captures its own listener and the arguments, so how the callbacks are
                // ordered or interleaved depends on the client's executor.
                client.getExecutor().execute(() -> listener.onConnectionConnected(client, isReconnecting));
            }
        }
        // The event's tag is the EventNotify string, so only receivers registered with exactly
        // that string get it.
        Event e = new Event(EventNotify.CLIENT_CONNECTION_CONNECTED.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.IS_RECONNECTING,isReconnecting);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyDisconnected(MilatroClient client, boolean isReconnecting) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onConnectionDisconnected(client, isReconnecting));
            }
        }
        Event e = new Event(EventNotify.CLIENT_CONNECTION_DISCONNECTED.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.IS_RECONNECTING,isReconnecting);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyIncomingCall(MilatroClient client, MilatroCall call) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onIncomingCall(call));
            }
        }
        // MilatroCall and MilatroCall2 incoming calls use separate tags and payload keys, so a
        // receiver has to register for each tag it wants.
        Event e = new Event(EventNotify.CLIENT_INCOMING_CALL.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.MILATRO_CALL,call);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyIncomingCall2(MilatroClient client, MilatroCall2 call2) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onIncomingCall2(call2));
            }
        }
        Event e = new Event(EventNotify.CLIENT_INCOMING_CALL2.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.MILATRO_CALL2,call2);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyConnectionError(MilatroClient client, MilatroError error) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onConnectionError(client, error));
            }
        }
        Event e = new Event(EventNotify.CLIENT_CONNECTION_ERROR.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.MILATRO_ERROR,error);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyRequestNewToken(MilatroClient client) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onRequestNewToken(client));
            }
        }
        // Only the client is put in this event; receivers get no other payload.
        Event e = new Event(EventNotify.CLIENT_REQUEST_NEW_TOKEN.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyCustomMessage(MilatroClient client, String from,JSONObject msg) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onCustomMessage(from, msg));
            }
        }
        // Custom and topic messages share the FROM and MESSAGE keys and differ only in their tag.
        Event e = new Event(EventNotify.CLIENT_RECEIVE_CUSTOM_MESSAGE.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.FROM,from);
        e.put(EventConstants.MESSAGE,msg);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyTopicMessage(MilatroClient client, String from,JSONObject msg) {
        List<MilatroConnectionListener> connectionListeners = client.getConnectionListeners();
        if (!MediaUtils.isEmpty(connectionListeners)) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                MilatroConnectionListener listener = connectionListeners.get(i);
                client.getExecutor().execute(() -> listener.onTopicMessage(from, msg));
            }
        }
        Event e = new Event(EventNotify.CLIENT_RECEIVE_TOPIC_MESSAGE.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.FROM,from);
        e.put(EventConstants.MESSAGE,msg);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyChange(MilatroClient client,MilatroChange change) {
        // When MediaUtils.isEmpty reports changeEventListeners empty, the client's field is
        // replaced by a new list, so it is non-null afterwards and the loop below runs zero times.
        if (MediaUtils.isEmpty(client.changeEventListeners)) {
            client.changeEventListeners = new ArrayList<>();
        }
        List<ChangeEventListener> changeEventListeners = client.changeEventListeners;
        if (!MediaUtils.isEmpty(changeEventListeners)) {
            for (int i = 0; i < changeEventListeners.size(); i++) {
                ChangeEventListener listener = changeEventListeners.get(i);
                client.getExecutor().execute(() -> listener.onChangeEvent(change));
            }
        }
        // Example: a change whose object type is CONVERSATION becomes a CHAT_CONVERSATION_CHANGE
        // event with the object under CONVERSATION; any other type becomes CHAT_MESSAGE_CHANGE
        // with the object under MESSAGE, the same key custom and topic messages use for their JSON
        // payload.
        boolean isConversation = change.getObjectType() == MilatroObject.Type.CONVERSATION;
        EventNotify eventNotify =  isConversation?EventNotify.CHAT_CONVERSATION_CHANGE:EventNotify.CHAT_MESSAGE_CHANGE;
        Event e = new Event(eventNotify.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CHANGE_TYPE,change.getChangeType());
        String key = isConversation?EventConstants.CONVERSATION:EventConstants.MESSAGE;
        e.put(key,change.getObject());
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyTyping(MilatroClient client,boolean isTyping, Conversation convo, User user) {
        // Same lazy replacement as in notifyChange, applied to userTypingEventListeners.
        if (MediaUtils.isEmpty(client.userTypingEventListeners)) {
            client.userTypingEventListeners = new ArrayList<>();
        }
        List<UserTypingEventListener> typingEventListeners = client.userTypingEventListeners;
        if (!MediaUtils.isEmpty(typingEventListeners)) {
            for (int i = 0; i < typingEventListeners.size(); i++) {
                UserTypingEventListener listener = typingEventListeners.get(i);
                client.getExecutor().execute(() -> {
                    // isTyping is captured per task and picks the callback, true for onTyping and
                    // false for onEndTyping; it picks the event tag below the same way.
                    if (isTyping) {
                        listener.onTyping(convo, user);
                    } else {
                        listener.onEndTyping(convo, user);
                    }
                });
            }
        }
        EventNotify eventNotify = isTyping?EventNotify.CHAT_USER_TYPING:EventNotify.CHAT_USER_END_TYPING;
        Event e = new Event(eventNotify.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CONVERSATION,convo);
        e.put(EventConstants.USER,user);
        EventManager.getInstance().sendEvent(e);

    }
    public static void notifyChatRequest(MilatroClient client, ChatRequest chatRequest) {
        List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
        if (!MediaUtils.isEmpty(liveChatEventListeners)) {
            for (int i = 0; i < liveChatEventListeners.size(); i++) {
                LiveChatEventListener listener = liveChatEventListeners.get(i);
                client.getExecutor().execute(() -> {
                    // Example: a request of type NORMAL goes to onReceiveChatRequest, and a
                    // request of any other type goes to onReceiveTransferChatRequest.
                    if (chatRequest.getRequestType() == ChatRequest.RequestType.NORMAL) {
                        listener.onReceiveChatRequest(chatRequest);
                    } else {
                        listener.onReceiveTransferChatRequest(chatRequest);
                    }
                });
            }
        }
        // Both request kinds are posted under the same tag, so receivers must read the request's
        // type from the CHAT_REQUEST value to tell them apart.
        Event e = new Event(EventNotify.CHAT_SUPPORT_RECEIVE_CHAT_REQUEST.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CHAT_REQUEST,chatRequest);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyRequestHandledOnAnotherDevice(MilatroClient client, ChatRequest chatRequest, ChatRequest.State state) {
        List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
        if (!MediaUtils.isEmpty(liveChatEventListeners)) {
            for (int i = 0; i < liveChatEventListeners.size(); i++) {
                LiveChatEventListener listener = liveChatEventListeners.get(i);
                client.getExecutor().execute(() -> listener.onHandleOnAnotherDevice(chatRequest, state));
            }
        }

        // The state the request reached on the other device travels under CHAT_REQUEST_STATE
        // alongside the request itself.
        Event e = new Event(EventNotify.CHAT_SUPPORT_REQUEST_HANDLE_ON_ANOTHER_DEVICE.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CHAT_REQUEST,chatRequest);
        e.put(EventConstants.CHAT_REQUEST_STATE,state);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyTimeoutAnswerChat(MilatroClient client, ChatRequest chatRequest) {
        List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
        if (!MediaUtils.isEmpty(liveChatEventListeners)) {
            for (int i = 0; i < liveChatEventListeners.size(); i++) {
                LiveChatEventListener listener = liveChatEventListeners.get(i);
                client.getExecutor().execute(() -> listener.onTimeoutAnswerChat(chatRequest));
            }
        }
        Event e = new Event(EventNotify.CHAT_SUPPORT_TIMEOUT_ANSWER.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CHAT_REQUEST,chatRequest);
        EventManager.getInstance().sendEvent(e);
    }
    public static void notifyTimeoutInQueue(MilatroClient client, Conversation convo) {
        List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
        if (!MediaUtils.isEmpty(liveChatEventListeners)) {
            for (int i = 0; i < liveChatEventListeners.size(); i++) {
                LiveChatEventListener listener = liveChatEventListeners.get(i);
                client.getExecutor().execute(() -> listener.onTimeoutInQueue(convo));
            }
        }
        // This notification carries a conversation under CONVERSATION rather than a chat request.
        Event e = new Event(EventNotify.CHAT_SUPPORT_TIMEOUT_IN_QUEUE.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CONVERSATION,convo);
        EventManager.getInstance().sendEvent(e);
    }

    public static void notifyConversationEnded(MilatroClient client, Conversation convo, User endedBy) {
        List<LiveChatEventListener> liveChatEventListeners = client.getLiveChatEventListeners();
        if (!MediaUtils.isEmpty(liveChatEventListeners)) {
            for (int i = 0; i < liveChatEventListeners.size(); i++) {
                LiveChatEventListener listener = liveChatEventListeners.get(i);
                client.getExecutor().execute(() -> listener.onConversationEnded(convo, endedBy));
            }
        }
        Event e = new Event(EventNotify.CHAT_SUPPORT_CONVERSATION_ENDED.getValue());
        e.put(EventConstants.MILATRO_CLIENT,client);
        e.put(EventConstants.CONVERSATION,convo);
        // The user who ended the conversation goes under USER, the same key typing events use for
        // the typing user.
        e.put(EventConstants.USER,endedBy);
        EventManager.getInstance().sendEvent(e);
    }
    //endregion
}
