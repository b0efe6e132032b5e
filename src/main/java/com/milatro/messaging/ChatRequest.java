/*
 * Models an incoming chat request that an agent answers. accept and reject check the client and
 * the timedOut flag on the calling thread, then pass the work to the client's executor. There,
 * sendAccept or sendReject take a fresh callback code from the counter shared through
 * CallbackRegistry, file the listener under that code and enqueue a response packet on the
 * client's packetSendThread. A NORMAL request answers with CHAT_AGENT_RESPONSE and carries the
 * channel value; a TRANSFER answers with CHAT_TRANSFER_RESPONSE without it. Accepting a transfer
 * also fetches the conversation after the server confirms and writes it to the local database.
 */
package com.milatro.messaging;

import android.content.ContentValues;

import com.milatro.MilatroClient;
import com.milatro.common.event.EventManager;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;

import unnamed.CallbackRegistry;
import unnamed.ConversationDatabase;
import unnamed.ErrorNotifier;
import unnamed.EventType;
import unnamed.Packet;
import unnamed.PacketHelper;
import unnamed.PacketSendThread;

/**
 * The class representing a chat request to the agent.
 */

public class ChatRequest implements Serializable {

    /**
     * The channel type of a chat request.
     */
    @Deprecated
    public enum ChannelType {
        SUPPORT(1),
        FACEBOOK(2),
        ZALO(3);

        private final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * Maps a wire value back to a channel: 2 gives FACEBOOK and 3 gives ZALO. Any other value,
         * including 1 and unknown ones such as 0 or 7, falls back to SUPPORT.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return SUPPORT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The type of a chat request: a normal request or a transfer.
     */
    public enum RequestType {
        NORMAL(0),
        TRANSFER(1);

        private final short value;

        RequestType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 gives TRANSFER; 0 and every other value give NORMAL.
         */
        public static RequestType getType(int value) {
            if (value == 1) {
                return TRANSFER;
            } else {
                return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The state of the request: <lu>
     * <li>ACCEPTED: the request was accepted.</li>
     * <li>REJECTED: the request was rejected.</li>
     * </lu>
     */
    public enum State {
        /**
         * Unlike the other enums here, State offers no lookup from an int, only getValue.
         */
        ACCEPTED(0),
        REJECTED(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public String convId;
    public String userId;
    public String name;
    public String customerId;
    /**
     * Uses the top-level ChannelType type, not the deprecated nested enum of the same name.
     * sendAccept and sendReject both read its value for NORMAL requests, so it must be set before
     * such a request is answered.
     */
    public com.milatro.messaging.ChannelType channelType;
    /**
     * Defaults to NORMAL, so a request whose type is never set is answered as a normal request.
     */
    public RequestType requestType = RequestType.NORMAL;
    /**
     * Once true, accept and reject report error -3 instead of sending anything.
     */
    public boolean timedOut = false;

    public String getConvId() {
        return convId;
    }

    /**
     * Get the id of the agent sending the request to.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get the name of the agent sending the request to.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the current customer's id.
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Translates the stored channel into the deprecated nested enum by name: FACEBOOK and ZALO map
     * across, and every other channel becomes SUPPORT. channelType must not be null here, because
     * a switch on a null enum throws NullPointerException.
     */
    public ChannelType getChannelType() {
        // for backward compatible
        switch (channelType) {
            case FACEBOOK:
                return ChannelType.FACEBOOK;
            case ZALO:
                return ChannelType.ZALO;
            default:
                return ChannelType.SUPPORT;
        }
    }

    public com.milatro.messaging.ChannelType getChatRequestChannel() {
        return channelType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * <p>The agent can accept a new chat request to serve the customer.</p>
     * <p>After accepting the request, the agent will be able to chat with the customer.</p>
     *
     * @param client The instance of MilatroClient connected to Milatro server.
     */
    public void accept(final MilatroClient client, final CallbackListener<Conversation> listener) {
        // A null client is a programming error, so it throws rather than being reported to the
        // listener.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        // Checked on the calling thread, so a timed-out request reports error -3 synchronously,
        // before any executor work. With no listener it returns silently.
        if (timedOut) {
            if (listener != null) {
                listener.onError(new MilatroError(-3, "Request timeout"));
            }
            return;
        }
        // The network work runs on the client's executor, so accept returns before the packet is
        // queued.
        client.getExecutor().execute(() -> sendAccept(listener, client));
    }

    /**
     * <p>The agent can reject a new chat request to serve the customer.</p>
     * <p>After rejecting the request, the agent will not be able to chat with the customer.</p>
     *
     * @param client The instance of MilatroClient connected to Milatro server.
     */
    public void reject(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        if (timedOut) {
            // Reports the timeout as error -3 through ErrorNotifier, on the calling thread.
            ErrorNotifier.notifyError(-3, "Request timeout", listener);
            return;
        }
        client.getExecutor().execute(() -> sendReject(listener, client));
    }

    public final void sendReject(final StatusListener listener, final MilatroClient client) {
        int callbackCode;
        // The pre-increment under the shared lock gives each call a distinct code. For example, a
        // counter at 41 yields code 42 and leaves the counter at 42.
        synchronized (CallbackRegistry.lock) {
            callbackCode = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            // Filed before the packet is queued, so the listener is already registered under the
            // code when the packet goes out.
            CallbackRegistry.statusListeners.put(callbackCode, listener);
        }
        if (this.requestType == RequestType.NORMAL) {
            final String convId = this.convId;
            // Read on the executor thread; a null channelType throws here, before any packet is
            // built.
            final short channelType = this.channelType.getValue();
            Packet p = new Packet(EventType.CHAT_AGENT_RESPONSE);
            PacketHelper.putRequestFields(callbackCode, p,
                    "requestId", "convId", convId);
            // false marks a rejection; sendAccept builds the same packet with true.
            p.put("answer", false);
            p.put("channelType", (int) channelType);
            PacketSendThread packetSendThread = client.packetSendThread;
            // With no sender the packet is dropped and the listener is told.
            if (packetSendThread == null) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet.", listener);
                }
                return;
            }
            packetSendThread.enqueue(p);
        } else {
            final String convId = this.convId;
            Packet p = new Packet(EventType.CHAT_TRANSFER_RESPONSE);
            PacketHelper.putRequestFields(callbackCode, p,
                    "requestId", "convId", convId);
            p.put("answer", false);
            PacketSendThread packetSendThread = client.packetSendThread;
            // Same rule as the normal branch: the listener gets error -1 and nothing is queued.
            if (packetSendThread == null) {
                if (listener != null) {
                    ErrorNotifier.notifyError(-1, "MilatroClient has not been connected yet.", listener);
                }
                return;
            }
            packetSendThread.enqueue(p);
        }
    }

    public final void sendAccept(final CallbackListener listener, final MilatroClient client) {
        int callbackCode;
        synchronized (CallbackRegistry.lock) {
            callbackCode = ++CallbackRegistry.requestCounter;
        }
        if (listener != null) {
            // Registered in callbackListeners, a separate map from the statusListeners map that
            // reject uses.
            CallbackRegistry.callbackListeners.put(callbackCode, listener);
        }
        if (this.requestType == RequestType.NORMAL) {
            final String convId = this.convId;
            final short channelType = this.channelType.getValue();
            Packet p = new Packet(EventType.CHAT_AGENT_RESPONSE);
            PacketHelper.putRequestFields(callbackCode, p,
                    "requestId", "convId", convId);
            p.put("answer", true);
            p.put("channelType", (int) channelType);
            PacketSendThread packetSendThread = client.packetSendThread;
            if (packetSendThread == null) {
                if (listener != null) {
                    listener.onError(new MilatroError(-1, "MilatroClient has not been connected yet."));
                }
                return;
            }
            packetSendThread.enqueue(p);
        } else {
            // For a transfer, the same code also gets this StatusListener wrapper, so the callback
            // listener and the wrapper share one code across two maps. When the server confirms,
            // the wrapper fetches the conversation before the caller hears of success.
            CallbackRegistry.statusListeners.put(callbackCode, new StatusListener() {
                @Override
                public void onSuccess() {
                    // Fetches by the field convId; the local convId declared further down is not
                    // in scope inside this anonymous class.
                    client.getConversationFromServer(ChatRequest.this.convId, new CallbackListener<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conv) {
                            if (listener != null) {
                                listener.onSuccess(conv);
                            }
                            // After handing the conversation to the caller, it looks up a cached
                            // copy for the current user to choose between an UPDATE and an INSERT
                            // change.
                            Conversation cachedConv = ConversationDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
                            MilatroChange change;
                            if (cachedConv != null) {
                                change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                            } else {
                                ConversationDatabase database = ConversationDatabase.getInstance(client.context);
                                ContentValues contentValues = ConversationDatabase.conversationToValues(conv);
                                // A new row goes into the conversations table, and its row id,
                                // cast to int, becomes localDbId.
                                long id = database.writableDatabase.insert("conversations", null, contentValues);
                                conv.localDbId = (int) id;
                                change = new MilatroChange(MilatroChange.Type.INSERT, conv);
                            }
                            // Observers get one change per successful fetch: UPDATE when a cached
                            // row existed, INSERT after a new row was written.
                            EventManager.notifyChange(client, change);
                        }
                    });
                }

                @Override
                public void onError(MilatroError error) {
                    // Runs the base handling, then forwards the server's error to the caller.
                    super.onError(error);
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            });
            final String convId = this.convId;
            Packet p = new Packet(EventType.CHAT_TRANSFER_RESPONSE);
            PacketHelper.putRequestFields(callbackCode, p,
                    "requestId", "convId", convId);
            p.put("answer", true);
            PacketSendThread packetSendThread = client.packetSendThread;
            // If the client is not connected, the listener gets error -1 and no packet is sent.
            if (packetSendThread == null) {
                if (listener != null) {
                    listener.onError(new MilatroError(-1, "MilatroClient has not been connected yet."));
                }
                return;
            }
            packetSendThread.enqueue(p);
        }
    }
}
