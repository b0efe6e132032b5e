/*
 * Defines the handler contract for incoming packets and the fixed table that picks a handler by
 * event code. Each entry maps an EventType's code to one handler instance, created when
 * HandlerRegistry is first used. That single instance then serves every packet with that code for
 * every client, so a handler must not keep per-packet state. The handlers shown here keep none:
 * handle puts the real work on the client's executor and parses the packet inside that task.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.HashMap;

public abstract class RequestHandler
{
    /**
     * Each implementation shown here calls parseData itself inside its queued task before reading
     * any field of the packet.
     */
    public abstract void handle(Packet packet, MilatroClient milatroClient);

    /**
     * Keys are Short, so a lookup must pass a Short: an Integer with the same value is a different
     * HashMap key and finds no handler.
     */
    public static final class HandlerRegistry
    {
        /**
         * The HashMap is filled once in the static initializer and never changed here, so
         * lookups need no locking. A code that is not registered has no handler.
         */
        public static final HashMap<Short, RequestHandler> handlers;
        /**
         * A put with a code that is already present replaces the earlier handler, so two
         * EventTypes sharing a code would leave only the later one registered.
         */
        static
        {
            HashMap<Short, RequestHandler> map = new HashMap<>();
            // Publishing the map before it is filled is harmless, because the JVM lets no other
            // thread use HandlerRegistry until this static initializer has finished.
            handlers = map;
            // The code fields are boxed to Short as they are inserted.
            map.put(EventType.PING.code, new PingHandler());
            map.put(EventType.AUTHEN.code, new AuthenHandler());
            map.put(EventType.CALL_START.code, new CallStartHandler());
            map.put(EventType.CALL_STATE_FROM_SERVER.code, new CallStateHandler());
            map.put(EventType.CALL_SDP_CANDIDATE_FROM_SERVER.code, new CallSdpCandidateFromServerHandler());
            map.put(EventType.CALL_STOP.code, new CallStopHandler());
            map.put(EventType.CALL_STOP_FROM_SERVER.code, new CallStopFromServerHandler());
            map.put(EventType.CALL_START_FROM_SERVER.code, new CallIncomingHandler());
            // CALL_DTMF and CALL_DTMF2 each get their own DtmfResponseHandler instance, so replies
            // with either code are handled by the same class.
            map.put(EventType.CALL_DTMF.code, new DtmfResponseHandler());
            map.put(EventType.CALL_DTMF2.code, new DtmfResponseHandler());
            map.put(EventType.CALL_INFO.code, new CallInfoHandler());
            map.put(EventType.CALL_INFO_FROM_SERVER.code, new CallInfoFromServerHandler());
            map.put(EventType.MSG_FROM_OTHER_DEVICE.code, new OtherDeviceCallEventHandler());
            map.put(EventType.PUSH_DEVICE_TOKEN_REGISTER.code, new PushTokenRegisterHandler());
            map.put(EventType.PUSH_DEVICE_TOKEN_UNREGISTER.code, new PushDeviceTokenUnregisterHandler());
            // CALL_STATE is mapped to CallStateReplyHandler, not to the handler for
            // CALL_STATE_FROM_SERVER. Keep the two codes separate.
            map.put(EventType.CALL_STATE.code, new CallStateReplyHandler());
            map.put(EventType.CUSTOM_MESSAGE.code, new CustomMessageHandler());
            // CustomMessageFromServerHandler turns a "capture-request" into a local video snapshot
            // and forwards any other message type as a custom message event.
            map.put(EventType.CUSTOM_MESSAGE_FROM_SERVER.code, new CustomMessageFromServerHandler());
            map.put(EventType.TRANSFER_CALL.code, new TransferCallHandler());
            map.put(EventType.CHANGE_ATTRIBUTE.code, new ChangeAttributeHandler());
            map.put(EventType.SUBSCRIBE_FROM_SERVER.code, new UserEventHandler());
            map.put(EventType.CALL_SDP_CANDIDATE.code, new CallSdpCandidateHandler());
            map.put(EventType.HOLD.code, new HoldCallHandler());
            map.put(EventType.VIDEO_ENDPOINT_JOIN_ROOM.code, new VideoEndpointJoinRoomHandler());
            map.put(EventType.VIDEO_PUBLISH_TRACK.code, new VideoPublishTrackHandler());
            map.put(EventType.VIDEO_ENDPOINT_SDP_FROM_SERVER.code, new RemoteAnswerHandler());
            map.put(EventType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.code, new IceCandidateHandler());
            map.put(EventType.VIDEO_LEFT_ROOM.code, new RoomLeaveHandler());
            map.put(EventType.VIDEO_SUBSCRIBE_TRACK.code, new VideoSubscribeHandler());
            map.put(EventType.VIDEO_UNPUBLISH_TRACK.code, new UnpublishVideoHandler());
            map.put(EventType.VIDEO_UNSUBSCRIBE_TRACK.code, new UnsubscribeVideoHandler());
            map.put(EventType.VIDEO_ROOM_JOINED_FROM_SERVER.code, new ParticipantJoinedHandler());
            map.put(EventType.VIDEO_TRACK_ADDED_FROM_SERVER.code, new VideoTrackAddedHandler());
            map.put(EventType.VIDEO_TRACK_REMOVED_FROM_SERVER.code, new VideoTrackRemovedHandler());
            map.put(EventType.VIDEO_ROOM_LEFT_FROM_SERVER.code, new ParticipantLeftHandler());
            map.put(EventType.VIDEO_ROOM_SEND_MSG.code, new RoomSendMessageHandler());
            map.put(EventType.VIDEO_ROOM_MSG_FROM_SERVER.code, new RoomMessageHandler());
            map.put(EventType.CHECK_EXIST_CALL.code, new CallExistHandler());
            // ChatCreateConversationHandler fetches the created conversation on success and
            // broadcasts an INSERT change for it.
            map.put(EventType.CHAT_CREATE_CONVERSATION.code, new ChatCreateConversationHandler());
            map.put(EventType.CHAT_DELETE_CONVERSATION.code, new ChatDeleteConversationHandler());
            map.put(EventType.CHAT_CONVERSATION_LOAD.code, new LoadConversationsHandler());
            map.put(EventType.CHAT_MESSAGE.code, new MessageSendHandler());
            map.put(EventType.CHAT_MESSAGE_FROM_SERVER.code, new NewMessageHandler());
            map.put(EventType.CHAT_MESSAGE_LOAD.code, new MessageLoadHandler());
            map.put(EventType.CHAT_MESSAGE_REPORT_FROM_SERVER.code, new MessageStatusHandler());
            map.put(EventType.CHAT_MESSAGE_REPORT.code, new MessageReportHandler());
            map.put(EventType.GET_USER_INFO.code, new GetUserInfoHandler());
            map.put(EventType.GET_CONVERSATION.code, new ConversationInfoHandler());
            map.put(EventType.ADD_PARTICIPANTS.code, new ParticipantsAddedHandler());
            map.put(EventType.REMOVE_PARTICIPANTS.code, new LeaveConversationHandler());
            map.put(EventType.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.code, new ParticipantRemovedHandler());
            // DELETE_MESSAGES and CHAT_REVOKE_MESSAGE_FROM_SERVER use two different classes,
            // DeleteMessagesHandler and MessagesRevokedHandler.
            map.put(EventType.DELETE_MESSAGES.code, new DeleteMessagesHandler());
            map.put(EventType.UPDATE_CONVERSATION.code, new UpdateConversationHandler());
            // ChatBlockUserHandler only settles the block request's status listener and changes no
            // local state.
            map.put(EventType.CHAT_BLOCK_USER.code, new ChatBlockUserHandler());
            map.put(EventType.CHAT_CONVERSATION_FOR_USERS.code, new GetConversationsHandler());
            map.put(EventType.CHAT_UNREAD_CONVERSATION_COUNT.code, new UnreadCountHandler());
            map.put(EventType.CHAT_PIN_MESSAGE.code, new ChatPinMessageHandler());
            map.put(EventType.CHAT_PIN_MESSAGE_FROM_SERVER.code, new ChatPinMessageFromServerHandler());
            map.put(EventType.CHAT_EDIT_MESSAGE.code, new MessageUpdateHandler());
            map.put(EventType.CHAT_EDIT_MESSAGE_FROM_SERVER.code, new MessageEditHandler());
            map.put(EventType.CHAT_REVOKE_MESSAGE.code, new MessageDeleteHandler());
            map.put(EventType.CHAT_REVOKE_MESSAGE_FROM_SERVER.code, new MessagesRevokedHandler());
            map.put(EventType.CHAT_CONVERSATION_ATTACHMENT.code, new ChatConversationAttachmentHandler());
            map.put(EventType.CHAT_SET_ROLE.code, new ConversationHandler());
            map.put(EventType.GET_MESSAGES_INFO.code, new MessageListHandler());
            map.put(EventType.CHAT_USER_BEGIN_TYPING.code, new ChatUserBeginTypingHandler());
            // The end-typing reply goes to CallReplyHandler, which completes the status listener
            // of any request that answers with "r".
            map.put(EventType.CHAT_USER_END_TYPING.code, new CallReplyHandler());
            // The begin and end typing notifications share one class, told apart by the
            // constructor flag.
            map.put(EventType.CHAT_USER_BEGIN_TYPING_NOTIFICATION.code, new TypingNotificationHandler(true));
            map.put(EventType.CHAT_USER_END_TYPING_NOTIFICATION.code, new TypingNotificationHandler(false));
            map.put(EventType.CHAT_CONVERSATION_ENDED_NOTIFICATION.code, new ChatConversationEndedNotificationHandler());
            map.put(EventType.CHAT_JOIN_OA_CONVERSATION.code, new SimpleResponseHandler());
            // ChatStartHandler is registered twice with opposite flags: false for
            // CHAT_ROUTE_TO_AGENT here and true for CHAT_TRANSFER_FROM_SERVER below.
            map.put(EventType.CHAT_ROUTE_TO_AGENT.code, new ChatStartHandler(false));
            // ChatAgentResponseHandler settles the accept or reject request, or reports it as
            // handled on another device when this client registered no listener for it.
            map.put(EventType.CHAT_AGENT_RESPONSE.code, new ChatAgentResponseHandler());
            map.put(EventType.END_CHAT.code, new EndConversationHandler());
            map.put(EventType.RATE_CHAT.code, new RateChatHandler());
            map.put(EventType.CHAT_USER_UPDATE_INFO.code, new UserUpdateHandler());
            map.put(EventType.TIMEOUT_ROUTE_TO_AGENT.code, new ChatRequestMarkHandler());
            map.put(EventType.TIMEOUT_ROUTE_TO_QUEUE.code, new TimeoutRouteToQueueHandler());
            map.put(EventType.CHAT_TRANSFER.code, new ChatTransferHandler());
            map.put(EventType.CHAT_TRANSFER_FROM_SERVER.code, new ChatStartHandler(true));
            map.put(EventType.AGENT_CONTINUE_CHATTING.code, new StatusResponseHandler());
            map.put(EventType.CHAT_TRANSFER_RESPONSE.code, new ChatTransferResponseHandler());
            map.put(EventType.CHAT_SEND_TRANSCRIPT.code, new GenericResponseHandler());
            map.put(EventType.CHAT_REQUEST_LOAD.code, new ChatRequestListHandler());
            map.put(EventType.XCHAT_LOAD_CUSTOMER_CONVERSATION_LIST.code, new XChatConversationListHandler());
            // Both XCHAT load codes go to XChatConversationListHandler, each through its own
            // instance.
            map.put(EventType.XCHAT_LOAD_CONVERSATION.code, new XChatConversationListHandler());
            map.put(EventType.XCHAT_LOAD_MESSAGE.code, new GetMessagesHandler());
            map.put(EventType.XCHAT_GET_CONVERSATION_INFO.code, new XChatConversationInfoHandler());
            map.put(EventType.VIDEO_ROOM_MAKE_CALL.code, new VideoRoomMakeCallHandler());
            map.put(EventType.VIDEO_ROOM_CALL_INVITE.code, new VideoRoomCallInviteHandler());
            map.put(EventType.VIDEO_ROOM_CALL_STATE_FROM_SERVER.code, new CallSignalingHandler());
            map.put(EventType.VIDEO_ROOM_END_CALL.code, new VideoRoomEndCallHandler());
            map.put(EventType.VIDEO_ROOM_END_CALL_FROM_SERVER.code, new CallEndHandler());
            map.put(EventType.VIDEO_ROOM_CALL_INVITE_CANCEL.code, new VideoRoomCallInviteCancelHandler());
            // VideoRoomCallStateHandler maps r to success, or to a generic "Error", on the
            // request's status listener.
            map.put(EventType.VIDEO_ROOM_CALL_STATE.code, new VideoRoomCallStateHandler());
            // The enable/disable reply and its notification are handled separately: the reply
            // settles the sender's status listener, while the notification updates a room track's
            // flags and informs the room listener.
            map.put(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.code, new VideoRoomEnableDisableAudioVideoHandler());
            // The notification handler calls the room listener only for tracks owned by another
            // user.
            map.put(EventType.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.code, new VideoRoomEnableDisableAudioVideoNotificationHandler());
        }
    }
}
