/*
 * Stores a messaging client's conversations, messages, participants and user profiles in one
 * SQLite database, and converts rows to and from Conversation, Message and User objects. One
 * shared helper, reached through getInstance, opens the database once and keeps a writable and a
 * readable handle for all later queries. Saving goes through saveConversation, which upserts users
 * and participant rows, raises the state of the client's sent messages from the other members'
 * sequences, then inserts or updates the conversation row; saveMessage does an update-or-insert
 * for a single message. Reads use joins whose rows are decoded by column position, so the cursor
 * helpers depend on the column order in the CREATE statements. Conversation and message rows carry
 * the client's own id in user_id, and every query on them filters by it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChannelType;
import com.milatro.messaging.ChatStatus;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationDatabase extends SQLiteOpenHelper {

    /**
     * Set once by getInstance and then reused. saveConversation also calls hasParticipant,
     * insertParticipant and the writable handle through this field, so getInstance must have run
     * before saveConversation is used.
     */
    public static ConversationDatabase instance;
    /**
     * Opened in the constructor and kept for the helper's lifetime. All inserts, updates and
     * deletes go through it, and no method here closes it.
     */
    public final SQLiteDatabase writableDatabase;
    /**
     * Fetched after the writable handle is open, so SQLiteOpenHelper normally returns that same
     * open database. Every SELECT in this class goes through this field.
     */
    public final SQLiteDatabase readableDatabase;

    /**
     * Builds the helper on the first call and returns the same object on every later call. The
     * lock on the class stops two threads from each building one. The Context passed on later
     * calls is ignored.
     */
    public static ConversationDatabase getInstance(Context context) {
        synchronized (ConversationDatabase.class) {
            if (instance == null) {
                instance = new ConversationDatabase(context);
            }
            return instance;
        }
    }

    public ConversationDatabase(Context context) {
        // The file name is the package name directly followed by "com.milatro.db", with no
        // separator, which gives one database per app.
        super(context, context.getPackageName() + "com.milatro.db", null, DATABASE_VERSION);

        // Opening here runs onCreate or onUpgrade on the calling thread, so the first getInstance
        // call may do the whole schema work. A failure in that work comes out as an exception from
        // the constructor, and instance then stays null.
        writableDatabase = getWritableDatabase();
        readableDatabase = getReadableDatabase();
    }

    /**
     * When this is higher than the version stored in the file, SQLiteOpenHelper calls onUpgrade
     * with the stored value as oldVersion. A new version needs both a matching block in onUpgrade
     * and the column in the CREATE statement, because fresh installs only run onCreate.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String CONVERSATION_TABLE = "conversations";
    private static final String MESSAGE_TABLE = "messages";
    private static final String PARTICIPANTS_TABLE = "participants";
    private static final String USERS_TABLE = "users";
    private static final String CHAT_REQUEST_TABLE = "chatRequest";

    /**
     * The column order fixes the positions that conversationFromCursor reads, 0 to 30. In the join
     * queries, userFromCursor reads the member columns that follow, starting at 31.
     * UNIQUE(conversation_id,user_id) keeps one row per conversation for each client.
     */
    private static final String CONVERSATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + CONVERSATION_TABLE
            + " ("
            + "id INTEGER PRIMARY KEY,"
            + "local_id TEXT,"
            + "conversation_id TEXT,"
            + "name TEXT,"
            + "is_group INTEGER DEFAULT 0,"
            + "is_distinct INTEGER DEFAULT 0,"
            + "user_id TEXT,"
            + "last_update_time INTEGER,"
            + "last_message_text TEXT,"
            + "last_sender_id TEXT,"
            + "last_message_type INTEGER,"
            + "total_unread INTEGER,"
            + "creator TEXT,"
            + "last_time_new_message INTEGER,"
            + "last_message_state INTEGER,"
            + "type INTEGER,"
            + "state INTEGER,"
            + "last_sequence INTEGER,"
            + "last_message_id TEXT,"
            + "created_at INTEGER,"
            + "last_message TEXT,"
            + "last_msg_seq_received INTEGER,"
            + "pinned_msg_id TEXT, "
            + "channel_type INTEGER,"
            + "ended INTEGER DEFAULT 0, "
            + "oa_id TEXT, "
            + "custom_data TEXT, "
            + "last_sender_name TEXT, "
            + "last_sender_avatar TEXT, "
            + "last_msg_seq_seen INTEGER, "
            + "chat_status INTEGER, "
            + "UNIQUE(conversation_id,user_id)"
            + ")";

    /**
     * messageFromCursor reads positions 1 to 33 in this order. UNIQUE(message_id,user_id) stops a
     * server message from being stored twice for one client. Rows whose message_id is still NULL
     * do not clash with each other, because SQLite treats NULLs as distinct in a unique
     * constraint.
     */
    private final static String MESSAGE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + MESSAGE_TABLE
            + " ("
            + "id INTEGER PRIMARY KEY,"
            + "message_id TEXT,"
            + "local_id TEXT,"
            + "conv_local_id TEXT,"
            + "conversation_id TEXT,"
            + "author TEXT,"
            + "create_at INTEGER,"
            + "server_created_at INTEGER,"
            + "update_at INTEGER,"
            + "state INTEGER,"
            + "type INTEGER,"
            + "file_path TEXT,"
            + "thumbnail TEXT,"
            + "latitude REAL,"
            + "longitude REAL,"
            + "address TEXT,"
            + "sequence INTEGER,"
            + "message_type INTEGER,"
            + "text TEXT,"
            + "file_url TEXT,"
            + "thumbnail_url TEXT,"
            + "duration INTEGER,"
            + "ratio REAL,"
            + "contact TEXT,"
            + "file_name TEXT,"
            + "file_length INTEGER,"
            + "user_id TEXT,"
            + "sticker_category TEXT,"
            + "sticker_name TEXT,"
            + "custom_data TEXT,"
            + "deleted INTEGER DEFAULT 0, "
            + "author_name TEXT,"
            + "author_avatar TEXT,"
            + "file_id TEXT,"
            + "UNIQUE(message_id,user_id)"
            + ")";

    /**
     * Holds one row per member per conversation, with the sequences that member has received and
     * seen. There is no unique key, so saveConversation checks hasParticipant before it inserts.
     * The join subqueries select these columns as conversation_id, user_id, role,
     * last_msg_seen_seq, last_msg_received_seq, and userFromCursor reads them at positions 31 to
     * 35.
     */
    private final static String PARTICIPANTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + PARTICIPANTS_TABLE
            + " ("
            + "id INTEGER PRIMARY KEY,"
            + "conversation_id TEXT,"
            + "user_id TEXT,"
            + "last_msg_received_seq INTEGER,"
            + "last_msg_seen_seq INTEGER,"
            + "role TEXT"
            + ")";

    /**
     * Holds profiles shared by all conversations. Because user_id is unique, saveConversation
     * calls getUser first to choose between insert and update. getUser reads this table at
     * positions 2 to 12, and in the join queries userFromCursor reads it at positions 36 to 48.
     */
    private final static String USER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + USERS_TABLE
            + " ("
            + "id INTEGER PRIMARY KEY,"
            + "user_id TEXT UNIQUE,"
            + "full_name TEXT,"
            + "avatar TEXT,"
            + "email TEXT,"
            + "phone TEXT,"
            + "location TEXT,"
            + "browser TEXT,"
            + "platform TEXT,"
            + "device TEXT,"
            + "ip_address TEXT,"
            + "host_name TEXT,"
            + "user_agent TEXT"
            + ")";

    /**
     * UNIQUE(conversation_id,user_id) allows one request row per conversation for each client.
     */
    private final static String CHAT_REQUEST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + CHAT_REQUEST_TABLE + "(" +
            "id INTEGER PRIMARY KEY," +
            "conversation_id TEXT," +
            "state INTEGER," +
            "name TEXT," +
            "created_at INTEGER," +
            "updated_at INTEGER," +
            "user_id TEXT," +
            "customer_Id TEXT," +
            "channel_type INTEGER," +
            "request_type INTEGER," +
            "transfer_from TEXT," +
            "transfer_from_name TEXT," +
            "transfer_from_avatar TEXT, " +
            "UNIQUE(conversation_id,user_id))";

    /**
     * Runs only when the database file does not exist yet. It builds the current schema in full,
     * so a fresh install never goes through onUpgrade. The indexes back the lookups by
     * conversation_id and by message author.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(CONVERSATION_TABLE_CREATE);
        database.execSQL(MESSAGE_TABLE_CREATE);
        database.execSQL(PARTICIPANTS_TABLE_CREATE);
        database.execSQL(USER_TABLE_CREATE);
        database.execSQL(CHAT_REQUEST_TABLE_CREATE);
        database.execSQL("CREATE INDEX conv_id_index ON " + CONVERSATION_TABLE + "(conversation_id)");
        database.execSQL("CREATE INDEX author_index ON " + MESSAGE_TABLE + "(author)");
        database.execSQL("CREATE INDEX par_conv_id_index ON " + PARTICIPANTS_TABLE + "(conversation_id)");
        database.execSQL("CREATE INDEX request_index ON " + CHAT_REQUEST_TABLE + "(conversation_id)");
    }

    /**
     * Each block applies one version step. A block runs when oldVersion is at or below its step
     * and newVersion is past it, so the blocks run in ascending order. For example, going from 15
     * to 18 runs the blocks for 15, 16 and 17, which add last_msg_seq_seen, file_id and
     * chat_status. SQLiteOpenHelper runs this method inside a transaction, so a statement that
     * throws rolls back the whole upgrade and the open fails.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // This block tests oldVersion == 1 exactly. The later blocks use <=, so a jump across
        // several versions still picks up each step.
        if (oldVersion == 1 && newVersion >= 2) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_sequence INTEGER");
        }

        if (oldVersion <= 2 && newVersion > 2) {
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN sticker_category TEXT");
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN sticker_name TEXT");
        }

        if (oldVersion <= 3 && newVersion > 3) {
            // Only this step is wrapped in a catch. If the ALTER fails, for example because the
            // column already exists, the error is logged and the upgrade goes on to the next step.
            try {
                database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_message_id TEXT");
            } catch (Exception e) {
                Logger.getLogger(ConversationDatabase.class.getName()).log(Level.SEVERE, null, e);
            }
        }

        if (oldVersion <= 4 && newVersion > 4) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN created_at INTEGER");
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_message TEXT");
        }

        if (oldVersion <= 5 && newVersion > 5) {
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN custom_data TEXT");
        }

        if (oldVersion <= 6 && newVersion > 6) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_msg_seq_received INTEGER");
        }

        if (oldVersion <= 7 && newVersion > 7) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN pinned_msg_id TEXT");
        }

        if (oldVersion <= 8 && newVersion > 8) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN channel_type INTEGER");
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN ended INTEGER");
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN deleted INTEGER");
            database.execSQL("ALTER TABLE " + PARTICIPANTS_TABLE + " ADD COLUMN role TEXT");
        }

        if (oldVersion <= 9 && newVersion > 9) {
            database.execSQL("ALTER TABLE " + CHAT_REQUEST_TABLE + " ADD COLUMN channel_type INTEGER");
            database.execSQL("ALTER TABLE " + CHAT_REQUEST_TABLE + " ADD COLUMN request_type INTEGER");
            database.execSQL("ALTER TABLE " + CHAT_REQUEST_TABLE + " ADD COLUMN transfer_from TEXT");
        }

        if (oldVersion <= 10 && newVersion > 10) {
            database.execSQL("ALTER TABLE " + CHAT_REQUEST_TABLE + " ADD COLUMN transfer_from_name TEXT");
            database.execSQL("ALTER TABLE " + CHAT_REQUEST_TABLE + " ADD COLUMN transfer_from_avatar TEXT");
        }

        if (oldVersion <= 11 && newVersion > 11) {
            database.execSQL("DROP TABLE " + CHAT_REQUEST_TABLE);
        }

        if (oldVersion <= 12 && newVersion > 12) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN oa_id INTEGER");
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN custom_data INTEGER");
        }

        if (oldVersion <= 13 && newVersion > 13) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_sender_name TEXT");
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_sender_avatar TEXT");
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN author_name TEXT");
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN author_avatar TEXT");
        }

        if (oldVersion <= 14 && newVersion > 14) {
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN email TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN phone TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN location TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN browser TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN platform TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN device TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN ip_address TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN host_name TEXT");
            database.execSQL("ALTER TABLE " + USERS_TABLE + " ADD COLUMN user_agent TEXT");
        }

        if (oldVersion <= 15 && newVersion > 15) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN last_msg_seq_seen INTEGER");
        }

        if (oldVersion <= 16 && newVersion > 16) {
            database.execSQL("ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN file_id TEXT");
        }

        if (oldVersion <= 17 && newVersion > 17) {
            database.execSQL("ALTER TABLE " + CONVERSATION_TABLE + " ADD COLUMN chat_status INTEGER");
        }
    }

    /**
     * Builds the row used for both insert and update. local_id and creator are left out when
     * empty, so an update keeps the stored values and an insert leaves them NULL. So are the
     * last-message columns when there is no last message, as when the server sent no lastMsg; a
     * last message must have a sender.
     */
    public static ContentValues conversationToValues(Conversation conversation) {
        ContentValues contentValues = new ContentValues();
        if (!MediaUtils.isEmpty(conversation.getLocalId())) {
            contentValues.put("local_id", conversation.getLocalId());
        }

        contentValues.put("conversation_id", conversation.getId());
        contentValues.put("name", conversation.getName());
        contentValues.put("is_group", conversation.isGroup() ? 1 : 0);
        contentValues.put("is_distinct", conversation.isDistinct() ? 1 : 0);
        contentValues.put("user_id", conversation.getClientId());
        contentValues.put("last_update_time", conversation.getUpdateAt());

        Message lastMessage = conversation.getLastMessage();

        if (lastMessage != null) {
            User sender = lastMessage.getSender();

            contentValues.put("last_message_text", lastMessage.getText());
            // last_sender_id, last_sender_name and last_sender_avatar feed the User that
            // conversationFromCursor rebuilds as the sender of the last message.
            contentValues.put("last_sender_id", sender.getUserId());
            contentValues.put("last_sender_name", sender.getName());
            contentValues.put("last_sender_avatar", sender.getAvatarUrl());
            // Enums are stored as their getValue() number. They are read back through each type's
            // lookup, such as Message.Type.getType and Message.State.getState in
            // conversationFromCursor.
            contentValues.put("last_message_type", lastMessage.getType().getValue());
            contentValues.put("last_message_state", lastMessage.getState().getValue());
            contentValues.put("last_message_id", lastMessage.getId());
        }
        contentValues.put("total_unread", conversation.getTotalUnread());

        String creator = conversation.getCreator();

        if (!MediaUtils.isEmpty(creator)) {
            contentValues.put("creator", creator);
        }

        contentValues.put("last_time_new_message", conversation.getLastTimeNewMsg());
        contentValues.put("state", conversation.getState().getValue());
        contentValues.put("type", conversation.getType().getValue());
        contentValues.put("last_sequence", conversation.getLastSequence());
        // last_message holds the server's JSON for the last message. conversationFromCursor
        // rebuilds the Message object from this JSON together with the separate last-message
        // columns written above.
        contentValues.put("last_message", conversation.getLastMsg());
        contentValues.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
        contentValues.put("pinned_msg_id", conversation.getPinnedMsgId());
        contentValues.put("ended", conversation.isEnded() ? 1 : 0);
        contentValues.put("oa_id", conversation.getOaId());
        contentValues.put("custom_data", conversation.getCustomData());
        contentValues.put("created_at", conversation.getCreateAt());
        contentValues.put("channel_type", conversation.getChannelType().getValue());
        contentValues.put("last_msg_seq_seen", conversation.lastMsgSeqSeen);
        contentValues.put("chat_status", conversation.getChatStatus().getValue());
        return contentValues;
    }

    /**
     * Reads a row by position from a query that starts with conversations.*, so positions follow
     * CONVERSATION_TABLE_CREATE: 0 is the row id, 2 the server conversation id and 20 the
     * last-message JSON. The last-message columns 8 to 10, 14 and 18 are read after the plain
     * fields and merged into a rebuilt Message. A NULL in an integer column reads as 0 through
     * getInt or getLong, and getString returns null for NULL.
     */
    public static Conversation conversationFromCursor(Cursor cursor) {
        Conversation conversation = new Conversation();
        conversation.localDbId = cursor.getInt(0);
        conversation.localId = cursor.getString(1);
        conversation.conversationId = cursor.getString(2);
        conversation.setName(cursor.getString(3));
        // conversationToValues stores 1 or 0 here, and any other value reads as false. ended at 24
        // follows the same rule.
        conversation.group = cursor.getInt(4) == 1;
        conversation.distinct = cursor.getInt(5) == 1;
        conversation.clientId = cursor.getString(6);
        conversation.updateAt = cursor.getLong(7);
        conversation.totalUnread = cursor.getInt(11);
        String creator = cursor.getString(12);
        // An empty creator leaves creator as the constructor set it.
        if (!MediaUtils.isEmpty(creator)) {
            conversation.creator = creator;
        }
        conversation.lastTimeNewMsg = cursor.getLong(13);
        conversation.type = cursor.getInt(15);
        conversation.state = Conversation.State.getState(cursor.getInt(16));
        conversation.lastSequence = cursor.getLong(17);
        conversation.createAt = cursor.getLong(19);
        String lastMsg = cursor.getString(20);
        conversation.lastMsgSeqReceived = cursor.getLong(21);
        conversation.pinnedMsgId = cursor.getString(22);
        conversation.conversationChannel = ChannelType.getType(cursor.getInt(23));
        conversation.ended = cursor.getInt(24) == 1;
        String oaId = cursor.getString(25);
        // As with creator, an empty oa_id keeps the value the constructor set instead of
        // overwriting it with null or an empty string.
        if (!MediaUtils.isEmpty(oaId)) {
            conversation.oaId = oaId;
        }
        conversation.customData = cursor.getString(26);
        conversation.lastMsgSeqSeen = cursor.getLong(29);
        conversation.chatStatus = ChatStatus.getStatus(cursor.getInt(30));

        String lastText = cursor.getString(8);
        String lastSenderId = cursor.getString(9);

        String lastSenderName = cursor.getString(27);
        String lastSenderAvatar = cursor.getString(28);

        Message.Type lastMsgType = Message.Type.getType(cursor.getInt(10));

        Message.State lastMsgState = Message.State.getState(cursor.getInt(14));

        String lastMsgId = cursor.getString(18);

        // text holds the last_message_text column as stored. The message object built below takes
        // its own text from the JSON instead.
        conversation.text = lastText;
        conversation.lastMsg = lastMsg;

        // The last message is rebuilt from the JSON stored in last_message. If that text does not
        // parse, the exception is logged and the conversation is returned without a last message
        // object, leaving lastMessage unset.
        try {
            JSONObject object = new JSONObject(conversation.getLastMsg());
            // optString returns an empty string for an absent key. With the fallback, a JSON that
            // has text but no content, or an empty content, still yields the text.
            String text = object.optString("content", "");
            if (MediaUtils.isEmpty(text)) {
                text = object.optString("text");
            }

            // These defaults cover fields the message type does not carry. They are passed to the
            // setters unchanged, so a text message, for example, gets ratio 0, duration 0 and an
            // empty fileUrl.
            double latitude = 0;
            double longitude = 0;
            String fileUrl = "";
            long fileLength = 0;
            String thumbnailUrl = "";
            float ratio = 0;
            String contact = "";
            int duration = 0;
            String stickerCategory = "";
            String stickerName = "";
            String fileName = "";
            String fileId = "";

            // Only the listed types read a nested object. Any other type keeps the defaults and
            // just the text. A type whose nested object is absent from the JSON also keeps the
            // defaults.
            switch (lastMsgType) {
                case AUDIO:
                    JSONObject audio = object.optJSONObject("audio");
                    if (audio != null) {
                        fileUrl = audio.optString("filePath");
                        duration = audio.optInt("duration");
                        fileId = audio.optString("file_id");
                        fileName = audio.optString("filename");
                    }
                    break;
                case VIDEO:
                    JSONObject video = object.optJSONObject("video");
                    if (video != null) {
                        // The explicit default of 0 makes a missing ratio read as 0. The location
                        // case below calls optDouble without a default, so a missing lat or lon
                        // there reads as NaN.
                        ratio = (float) video.optDouble("ratio", 0);
                        fileUrl = video.optString("filePath");
                        duration = video.optInt("duration");
                        thumbnailUrl = video.optString("thumbnail");
                        fileId = video.optString("file_id");
                        fileName = video.optString("filename");
                    }
                    break;
                case PHOTO:
                    JSONObject photo = object.optJSONObject("photo");
                    if (photo != null) {
                        ratio = (float) photo.optDouble("ratio", 0);
                        fileUrl = photo.optString("filePath");
                        thumbnailUrl = photo.optString("thumbnail");
                        fileId = photo.optString("file_id");
                    }
                    break;
                case LINK:
                    // A link keeps the whole JSON object as its text, so the structured payload
                    // survives.
                    text = object.toString();
                    break;
                case STICKER:
                    JSONObject sticker = object.optJSONObject("sticker");
                    if (sticker != null) {
                        stickerCategory = sticker.optString("category");
                        stickerName = sticker.optString("name");
                    }
                    break;
                case FILE:
                    JSONObject file = object.optJSONObject("file");
                    if (file != null) {
                        fileUrl = file.optString("filePath");
                        fileName = file.optString("filename");
                        // optLong returns 0 when length is absent, which matches the default set
                        // above.
                        fileLength = file.optLong("length");
                        fileId = file.optString("file_id");
                    }
                    break;
                case LOCATION:
                    JSONObject location = object.optJSONObject("location");
                    if (location != null) {
                        latitude = location.optDouble("lat");
                        longitude = location.optDouble("lon");
                    }
                    break;
                case CONTACT:
                    JSONObject contactObj = object.optJSONObject("contact");
                    if (contactObj != null) {
                        contact = contactObj.optString("vcard");
                    }
                    break;
            }

            // The ids, time and sequence come from the conversation row rather than from the JSON.
            // createdAt is last_time_new_message, sequence is last_sequence, and id is
            // last_message_id.
            Message message = new Message();
            message.conversationId = conversation.getId();
            message.conversationLocalId = conversation.getLocalId();
            message.id = lastMsgId;

            message.setCreatedAt(conversation.getLastTimeNewMsg());
            message.setState(lastMsgState);
            message.sequence = conversation.getLastSequence();
            message.text = text;
            message.type = lastMsgType;
            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFileUrl(fileUrl);
            message.setThumbnailUrl(thumbnailUrl);
            message.setDuration(duration);
            message.setImageRatio(ratio);
            message.setContact(contact);
            message.setFileName(fileName);
            message.setFileLength(fileLength);
            message.fileId = fileId;
            message.clientId = conversation.getClientId();
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);

            // The sender is rebuilt from last_sender_id, last_sender_name and last_sender_avatar.
            // The id may be null when the row never had a last message written.
            User user = new User(lastSenderId);
            user.setName(lastSenderName);
            user.setAvatarUrl(lastSenderAvatar);
            message.sender = user;

            // Custom data is set only when the JSON carries a metadata object; otherwise the
            // message keeps the constructor's value.
            JSONObject metadataObj = object.optJSONObject("metadata");

            if (metadataObj != null) {
                message.setCustomData(metadataObj);
            }

            conversation.lastMessage = message;
        } catch (JSONException ex) {
            Logger.getLogger(ConversationDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
        return conversation;
    }

    /**
     * Reads the member part of a join row from getConversation or from one of the three
     * conversation-list queries. Position 32 is the participant's user_id, 33 to 35 are role, seen
     * and received sequence, and 38 to 48 are the users columns. Position 32 is null when the LEFT
     * JOIN found no participant, and then null is returned so callers add nothing. A participant
     * with no users row still comes back, with null profile fields.
     */
    public static User userFromCursor(Cursor cursor) {
        User user = null;
        String userId = cursor.getString(32);
        if (userId != null) {
            user = new User(userId);
            user.setRole(User.Role.getRole(cursor.getString(33)));
            user.setLastMsgSeqSeen(cursor.getLong(34));
            user.setLastMsgSeqReceived(cursor.getLong(35));
            user.setName(cursor.getString(38));
            user.setAvatarUrl(cursor.getString(39));
            user.setEmail(cursor.getString(40));
            user.setPhone(cursor.getString(41));
            user.setLocation(cursor.getString(42));
            user.setBrowser(cursor.getString(43));
            user.setPlatform(cursor.getString(44));
            user.setDevice(cursor.getString(45));
            user.setIpAddress(cursor.getString(46));
            user.setHostName(cursor.getString(47));
            user.setUserAgent(cursor.getString(48));
        }
        return user;
    }

    /**
     * Holds only the columns that can change once a message exists, and saveMessage updates with
     * exactly these. insertMessage adds the rest, so local_id, author, user_id and the media
     * columns are never rewritten by an update. getSender() must be non-null, since its name and
     * avatar are read.
     */
    public static ContentValues messageToValues(Message message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("message_id", message.getId());
        contentValues.put("conversation_id", message.getConversationId());
        contentValues.put("server_created_at", message.getCreatedAt());
        contentValues.put("update_at", message.getUpdateAt());
        contentValues.put("state", message.getState().getValue());
        contentValues.put("sequence", message.getSequence());
        contentValues.put("text", message.getText());
        contentValues.put("author_name", message.getSender().getName());
        contentValues.put("author_avatar", message.getSender().getAvatarUrl());
        contentValues.put("deleted", message.isDeleted() ? 1 : 0);

        return contentValues;
    }

    /**
     * Reads by position from SELECT * on messages, so the column order in MESSAGE_TABLE_CREATE
     * matters. Position 0, the row id, is not read.
     */
    public static Message messageFromCursor(Cursor cursor) {
        Message message = new Message();
        message.id = cursor.getString(1);
        message.localId = cursor.getString(2);
        message.conversationLocalId = cursor.getString(3);
        message.conversationId = cursor.getString(4);
        // author holds the sender id. The User is built further down, once author_name and
        // author_avatar have been read.
        String senderId = cursor.getString(5);
        // create_at is the local creation time. It is kept apart from server time so that
        // compareByCreatedAt can fall back to it while server time is 0.
        message.localTimestamp = cursor.getLong(6);
        message.setCreatedAt(cursor.getLong(7));
        message.updateAt = cursor.getLong(8);
        message.setState(Message.State.getState(cursor.getInt(9)));
        message.type = Message.Type.getType(cursor.getInt(10));
        message.setFilePath(cursor.getString(11));
        message.thumbnail = cursor.getString(12);
        message.setLatitude(cursor.getDouble(13));
        message.setLongitude(cursor.getDouble(14));
        message.setAddress(cursor.getString(15));
        message.sequence = cursor.getLong(16);
        message.msgType = Message.MsgType.getType(cursor.getInt(17));
        message.text = cursor.getString(18);
        message.setFileUrl(cursor.getString(19));
        message.setThumbnailUrl(cursor.getString(20));
        message.setDuration(cursor.getInt(21));
        message.setImageRatio(cursor.getFloat(22));
        message.setContact(cursor.getString(23));
        message.setFileName(cursor.getString(24));
        message.setFileLength(cursor.getLong(25));
        message.clientId = cursor.getString(26);
        message.setStickerCategory(cursor.getString(27));
        message.setStickerName(cursor.getString(28));
        String customData = cursor.getString(29);
        // Empty or absent custom data leaves customData as the constructor set it. Text that fails
        // to parse is logged and skipped, and the rest of the message still loads.
        if (!MediaUtils.isEmpty(customData)) {
            try {
                message.setCustomData(new JSONObject(customData));
            } catch (JSONException ex) {
                Logger.getLogger(ConversationDatabase.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        message.deleted = cursor.getInt(30) == 1;
        String authorName = cursor.getString(31);
        String authorAvatar = cursor.getString(32);
        User user = new User(senderId);
        user.setName(authorName);
        user.setAvatarUrl(authorAvatar);
        message.sender = user;
        message.fileId = cursor.getString(33);
        return message;
    }

    /**
     * Orders oldest first by server time, using the local create time localTimestamp when the
     * server time is 0. For example, a message with server time 0 and localTimestamp = 1700 sorts
     * after one with server time 1500.
     */
    public static int compareByCreatedAt(Message first, Message second) {
        long created1 = first.getCreatedAt();
        if (created1 == 0) {
            created1 = first.localTimestamp;
        }

        long created2 = second.getCreatedAt();
        if (created2 == 0) {
            created2 = second.localTimestamp;
        }

        // Long.compare gives the sign without a subtraction, so large or negative timestamps
        // cannot overflow the result.
        return Long.compare(created1, created2);
    }

    /**
     * Returns null when no row matches. The LEFT JOIN yields one row per participant, so the
     * conversation is read from the first row and every row adds one member. With no participants,
     * participants stays null.
     */
    public final Conversation getConversation(String convId, String fromUserId) {
        Conversation conversation = null;
        // members joins each participant to its users row. That inner join is a LEFT JOIN too, so
        // a participant without a profile still yields a row whose profile columns are null. The
        // ORDER BY returns participants sorted by user id.
        String sql = "SELECT conversations.*, members.* FROM conversations "
                + "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq,participants.last_msg_received_seq,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id "
                + "WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC";

        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, fromUserId});

        if (cursor.moveToFirst()) {
            conversation = conversationFromCursor(cursor);

            ArrayList<User> users = new ArrayList<>();
            // The first row already carries a member, so that member is read here before the loop
            // moves on to the next rows.
            User user = userFromCursor(cursor);
            if (user != null) {
                users.add(user);
                conversation.participants = users;
            }

            while (cursor.moveToNext()) {
                user = userFromCursor(cursor);
                if (user != null) {
                    if (conversation.participants == null) {
                        conversation.participants = new ArrayList<>();
                    }
                    conversation.participants.add(user);
                }
            }
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return conversation;
    }

    /**
     * Starts from messageToValues and adds the columns that are fixed when a message is created.
     * SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails. A second
     * insert with the same message_id and user_id is therefore dropped, and no error reaches the
     * caller.
     */
    public final void insertMessage(Message message) {
        ContentValues contentValues = messageToValues(message);
        contentValues.put("local_id", message.getLocalId());
        contentValues.put("conv_local_id", message.getConversationLocalId());
        contentValues.put("author", message.getSender().getUserId());
        // create_at stores localTimestamp, the local creation time. server_created_at, taken from
        // messageToValues, holds the server time.
        contentValues.put("create_at", message.localTimestamp);
        contentValues.put("type", message.getType().getValue());
        contentValues.put("thumbnail", message.getThumbnail());
        contentValues.put("latitude", message.getLatitude());
        contentValues.put("longitude", message.getLongitude());
        contentValues.put("address", message.getAddress());
        contentValues.put("message_type", message.getMsgType().getValue());
        contentValues.put("file_path", message.getFilePath());
        contentValues.put("file_url", message.getFileUrl());
        contentValues.put("thumbnail_url", message.getThumbnailUrl());
        contentValues.put("duration", message.getDuration());
        contentValues.put("ratio", message.getImageRatio());
        contentValues.put("contact", message.getContact());
        contentValues.put("file_path", message.getFilePath());
        contentValues.put("file_name", message.getFileName());
        contentValues.put("file_length", message.getFileLength());
        contentValues.put("user_id", message.getClientId());
        contentValues.put("sticker_category", message.getStickerCategory());
        contentValues.put("sticker_name", message.getStickerName());

        // Custom data is stored as JSON text only when present, and messageFromCursor parses it
        // back. Without it the column stays NULL.
        if (message.getCustomData() != null) {
            contentValues.put("custom_data", message.getCustomData().toString());
        }

        contentValues.put("file_id", message.getFileId());

        writableDatabase.insert(MESSAGE_TABLE, null, contentValues);
    }

    /**
     * Updates the stored row with the same message_id and user_id, or inserts the message when
     * there is none. A message without a server id yet is always inserted.
     */
    public final void saveMessage(Message message) {
        // The lookup also filters by conversation, while the update matches only message_id and
        // user_id, the table's unique key.
        if (message.getId() != null && getMessage(message.getConversationId(), message.getId(), message.getClientId()) != null) {
            writableDatabase.update(MESSAGE_TABLE, messageToValues(message), "message_id = ? AND user_id = ?",
                    new String[]{message.getId(), message.getClientId()});
        } else {
            insertMessage(message);
        }
    }

    /**
     * Raises the state of sent messages up to the given sequence:
     * stateType 1 marks them delivered, 2 marks them read.
     */
    public final void updateMessageState(int stateType, long seq, String convId, String clientId, int msgType) {
        // Any stateType other than 1 or 2 leaves value at 0.
        int value = 0;
        if (stateType == 2) {
            value = Message.State.READ.getValue();
        } else if (stateType == 1) {
            value = Message.State.DELIVERED.getValue();
        }
        // Only rows with the given message_type in this conversation for this client change.
        // sequence <> 0 leaves out messages that have no server sequence yet, and state < ? means
        // a state is only ever raised, never lowered. For example, with seq 5 and a DELIVERED
        // target, sent messages with sequence 1 to 5 that are below DELIVERED move up. Sequence 6,
        // and rows already at or above the target, stay as they are.
        String sql = "UPDATE messages SET state = ?  WHERE message_type = ?  AND conversation_id = ?  AND user_id = ?  AND sequence <= ?  AND state < ?  AND sequence  <> 0";
        writableDatabase.execSQL(sql, new String[]{String.valueOf(value), String.valueOf(msgType), convId, clientId, String.valueOf(seq), String.valueOf(value)});
    }

    /**
     * Picks the newest row by server_created_at and returns null when no message is stored for
     * this conversation and client. The cursor is closed on both paths before returning.
     */
    public final Message getLastMessage(String convId, String clientId) {
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1";

        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, clientId});
        if (cursor.moveToFirst()) {
            Message message = messageFromCursor(cursor);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return message;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the newest server_created_at among the given message ids, or 0 when none of them is
     * stored. It appends one placeholder per id and cuts the trailing comma, so three ids give
     * IN(?,?,?). messageIds therefore needs at least one entry for the statement to be complete.
     * Arguments follow the placeholder order: conversation, client, then the ids.
     */
    public final long getLatestMessageTime(String convId, String fromUserId, String[] messageIds) {
        StringBuilder builder = new StringBuilder("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(");
        for (int i = 0; i < messageIds.length; i++) {
            builder.append("?,");
        }

        builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        builder.append(") ORDER BY server_created_at DESC");

        List<String> argList = new ArrayList<>();
        argList.add(convId);
        argList.add(fromUserId);
        Collections.addAll(argList, messageIds);

        String[] args = argList.toArray(new String[0]);

        Cursor cursor = readableDatabase.rawQuery(builder.toString(), args);
        if (cursor.moveToFirst()) {
            long serverCreateAt = cursor.getLong(0);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return serverCreateAt;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        return 0;
    }

    /**
     * Returns true as soon as one participants row links the user to the conversation. The row's
     * contents are not read.
     */
    public final boolean hasParticipant(String conversationId, String userId) {
        String sql = "SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{conversationId, userId});

        if (cursor.moveToFirst()) {
            if (!cursor.isClosed()) {
                cursor.close();
            }

            return true;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return false;
    }

    /**
     * Adds a row without checking for an existing one; saveConversation calls hasParticipant first
     * to avoid duplicates. role must be non-null, since its value is stored.
     */
    public final void insertParticipant(String convId, String userId, long lastSeqReceived, long lastSeqSeen, User.Role role) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conversation_id", convId);
        contentValues.put("user_id", userId);
        contentValues.put("last_msg_received_seq", lastSeqReceived);
        contentValues.put("last_msg_seen_seq", lastSeqSeen);
        contentValues.put("role", role.getValue());

        writableDatabase.insert(PARTICIPANTS_TABLE, null, contentValues);
    }

    /**
     * Builds its statement the same way as getLatestMessageTime: one ? per id, the trailing comma
     * removed, and the conversation id bound first. userIds needs at least one entry. Only the
     * listed members leave this conversation, and their users rows stay.
     */
    public final void deleteParticipants(final String conversationId,
                                         final String[] userIds) {
        StringBuilder builder = new StringBuilder("DELETE FROM participants WHERE conversation_id = ? AND user_id IN (");
        for (int i = 0; i < userIds.length; i++) {
            builder.append("?,");
        }

        builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        builder.append(")");

        List<String> argList = new ArrayList<>();
        argList.add(conversationId);
        Collections.addAll(argList, userIds);

        String[] args = argList.toArray(new String[0]);

        writableDatabase.execSQL(builder.toString(), args);
    }

    /**
     * Returns the highest received sequence among all members except userId, taken from the first
     * row of a descending sort, or 0 when no other member is stored. For example, other members at
     * 4 and 6 give 6.
     */
    public final long getOtherMaxReceivedSeq(String convId, String userId) {
        String sql = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, userId});
        if (cursor.moveToFirst()) {
            long lastSeqReceived = cursor.getLong(0);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return lastSeqReceived;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return 0;
    }

    /**
     * Works like getOtherMaxReceivedSeq, but for the seen sequence of the other members.
     */
    public final long getOtherMaxSeenSeq(String convId, String userId) {
        String sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, userId});
        if (cursor.moveToFirst()) {
            long lastSeqSeen = cursor.getLong(0);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return lastSeqSeen;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return 0;
    }

    /**
     * Returns the seen sequence of userId itself in this conversation, or 0 when its member row is
     * missing. The sort only decides which row wins if the same member was stored more than once.
     */
    public final long getMaxSeenSeq(String convId, String userId) {
        String sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, userId});
        if (cursor.moveToFirst()) {
            long lastSeqSeen = cursor.getLong(0);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return lastSeqSeen;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return 0;
    }

    /**
     * Removes by server message id, limited to this conversation and client. The IN list is built
     * as in getLatestMessageTime and needs at least one id.
     */
    public final void deleteMessagesByMessageIds(final String conversationId,
                                                 final String fromUserId,
                                                 final String[] messageIds) {
        StringBuilder builder = new StringBuilder("DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (");
        for (int i = 0; i < messageIds.length; i++) {
            builder.append("?,");
        }

        builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        builder.append(")");

        List<String> argList = new ArrayList<>();
        argList.add(conversationId);
        argList.add(fromUserId);
        Collections.addAll(argList, messageIds);

        String[] args = argList.toArray(new String[0]);

        writableDatabase.execSQL(builder.toString(), args);
    }

    /**
     * Removes by local_id, the id a message already has before the server gives it a message_id.
     * It is limited to this conversation and client and needs at least one id.
     */
    public final void deleteMessagesByLocalIds(final String convId,
                                               final String userId,
                                               final String[] localIds) {
        StringBuilder builder = new StringBuilder("DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND local_id IN (");
        for (int i = 0; i < localIds.length; i++) {
            builder.append("?,");
        }

        builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        builder.append(")");

        List<String> argList = new ArrayList<>();
        argList.add(convId);
        argList.add(userId);
        Collections.addAll(argList, localIds);

        String[] args = argList.toArray(new String[0]);

        writableDatabase.execSQL(builder.toString(), args);
    }

    /**
     * Writes every profile field, including nulls. user_id is unique, so inserting an id that
     * already exists fails, and insert returns -1.
     */
    public final void insertUser(User user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", user.getUserId());
        contentValues.put("full_name", user.getName());
        contentValues.put("avatar", user.getAvatarUrl());
        contentValues.put("email", user.getEmail());
        contentValues.put("phone", user.getPhone());
        contentValues.put("location", user.getLocation());
        contentValues.put("browser", user.getBrowser());
        contentValues.put("platform", user.getPlatform());
        contentValues.put("device", user.getDevice());
        contentValues.put("ip_address", user.getIpAddress());
        contentValues.put("host_name", user.getHostName());
        contentValues.put("user_agent", user.getUserAgent());

        writableDatabase.insert(USERS_TABLE, null, contentValues);
    }

    /**
     * Writes only non-null fields, so a User that carries a name but no avatar keeps the stored
     * avatar. When every field is null, nothing is written and no query runs.
     */
    public final void updateUser(User user) {

        ContentValues contentValues = new ContentValues();

        if (user.getName() != null) {
            contentValues.put("full_name", user.getName());
        }

        if (user.getAvatarUrl() != null) {
            contentValues.put("avatar", user.getAvatarUrl());
        }

        if (user.getEmail() != null) {
            contentValues.put("email", user.getEmail());
        }

        if (user.getPhone() != null) {
            contentValues.put("phone", user.getPhone());
        }

        if (user.getLocation() != null) {
            contentValues.put("location", user.getLocation());
        }

        if (user.getBrowser() != null) {
            contentValues.put("browser", user.getBrowser());
        }

        if (user.getPlatform() != null) {
            contentValues.put("platform", user.getPlatform());
        }

        if (user.getDevice() != null) {
            contentValues.put("device", user.getDevice());
        }

        if (user.getIpAddress() != null) {
            contentValues.put("ip_address", user.getIpAddress());
        }

        if (user.getHostName() != null) {
            contentValues.put("host_name", user.getHostName());
        }

        if (user.getUserAgent() != null) {
            contentValues.put("user_agent", user.getUserAgent());
        }

        if (contentValues.size() == 0) {
            return;
        }

        String selection = "user_id = ?";

        writableDatabase.update(USERS_TABLE, contentValues, selection, new String[]{user.getUserId()});
    }

    /**
     * Reads the users row by position following USER_TABLE_CREATE. It skips 0 and 1 because the id
     * is already known, and returns null when no row exists.
     */
    public final User getUser(String userId) {
        String sql = "SELECT * FROM users WHERE user_id = ? ";

        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{userId});

        User user = null;

        if (cursor.moveToFirst()) {
            user = new User(userId);
            user.setName(cursor.getString(2));
            user.setAvatarUrl(cursor.getString(3));
            user.setEmail(cursor.getString(4));
            user.setPhone(cursor.getString(5));
            user.setLocation(cursor.getString(6));
            user.setBrowser(cursor.getString(7));
            user.setPlatform(cursor.getString(8));
            user.setDevice(cursor.getString(9));
            user.setIpAddress(cursor.getString(10));
            user.setHostName(cursor.getString(11));
            user.setUserAgent(cursor.getString(12));

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return user;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return user;
    }

    /**
     * The order matters: members and their sequences are stored first, then the client's sent
     * messages are raised to delivered and read, then the conversation row is inserted or updated.
     * localDbId is set on the passed object in both branches, so a later updateConversation can
     * target the row.
     */
    public final void saveConversation(String clientId, Conversation conversation) {

        long otherUserMaxReceivedSeq = 0;
        long otherUserMaxSeenSeq = 0;

        List<User> users = conversation.getParticipants();

        if (!MediaUtils.isEmpty(users)) {
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                User participant = getUser(user.getUserId());

                // An existing profile is updated only with the non-null fields of the incoming
                // user.
                if (participant == null)
                    insertUser(user);
                else
                    updateUser(user);

                // Goes through the static instance, so getInstance must have set it before this
                // runs.
                if (instance.hasParticipant(conversation.getId(), user.getUserId())) {

                    String sql = "UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ";
                    instance.writableDatabase.execSQL(sql, new String[]{
                            String.valueOf(user.getLastMsgSeqReceived()),
                            String.valueOf(user.getLastMsgSeqSeen()),
                            conversation.getId(),
                            user.getUserId()});

                } else {
                    instance.insertParticipant(
                            conversation.getId(),
                            user.getUserId(),
                            user.getLastMsgSeqReceived(),
                            user.getLastMsgSeqSeen(),
                            user.getRole());
                }

                // The client's own sequences are skipped, so only other members decide how far the
                // client's messages have got. For example, member A at received 6, seen 3 and
                // member B at received 4, seen 5 give 6 and 5.
                if (!user.getUserId().equals(clientId)) {
                    if (user.getLastMsgSeqReceived() > otherUserMaxReceivedSeq) {
                        otherUserMaxReceivedSeq = user.getLastMsgSeqReceived();
                    }

                    if (user.getLastMsgSeqSeen() > otherUserMaxSeenSeq) {
                        otherUserMaxSeenSeq = user.getLastMsgSeqSeen();
                    }
                }
            }
        }

        // Delivered runs before read, and each call only raises rows below its own target. With no
        // participants both sequences stay 0, so no message with a positive sequence changes.
        updateMessageState(1, otherUserMaxReceivedSeq, conversation.getId(), clientId, Message.MsgType.SEND.getValue());
        updateMessageState(2, otherUserMaxSeenSeq, conversation.getId(), clientId, Message.MsgType.SEND.getValue());

        Conversation oldConversation = getConversation(conversation.getId(), clientId);

        if (oldConversation == null) {
            ContentValues contentValues = conversationToValues(conversation);
            // insert returns the new row id, or -1 on failure. It is cast to int and kept as
            // localDbId.
            conversation.localDbId = (int) writableDatabase.insert(CONVERSATION_TABLE, null, contentValues);
        } else {
            conversation.localDbId = oldConversation.localDbId;

            // An incoming copy with an older updateAt does not overwrite the stored row. An equal
            // updateAt still updates it.
            if (oldConversation.getUpdateAt() <= conversation.getUpdateAt()) {
                updateConversation(conversation);
            }

            String localId = conversation.getLocalId();

            String oldLocalId = oldConversation.getLocalId();

            // When the local id changes, messages stored under the old conversation local id move
            // to the new one, so they stay linked to this conversation.
            if (oldLocalId != null && !localId.equals(oldLocalId)) {
                String sql = "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ";
                writableDatabase.execSQL(sql, new String[]{localId, oldLocalId});
            }
        }
    }

    /**
     * Matches on the row id held in localDbId, so it must already be set, as saveConversation
     * does before calling this.
     */
    public final void updateConversation(Conversation conversation) {
        ContentValues contentValues = conversationToValues(conversation);
        writableDatabase.update(CONVERSATION_TABLE, contentValues, "id = ? ", new String[]{String.valueOf(conversation.localDbId)});
    }

    /**
     * Rows arrive sorted by conversation id, so each conversation's member rows are next to each
     * other. A row whose id differs from the last list entry starts a new conversation, and any
     * other row adds a member to that entry. A conversation with an oa_id is kept only when its
     * creator is userId. When one is dropped, its later rows differ from the last entry again, so
     * it is rebuilt and dropped once per member row.
     */
    public final ArrayList<Conversation> getConversations(String userId) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        String sql = "SELECT conversations.*, members.* FROM conversations "
                + "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq,participants.last_msg_received_seq,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id "
                + "WHERE conversations.user_id = ? ORDER BY conversations.conversation_id, members.user_id ASC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{userId});
        if (cursor.moveToFirst()) {
            do {
                // Position 2 is conversations.conversation_id, read before the whole row is
                // decoded so the grouping test can run first.
                String conversationId = cursor.getString(2);
                if (conversations.isEmpty() || (!conversationId.equals(conversations.get(conversations.size() - 1).getId()))) {
                    Conversation conversation = conversationFromCursor(cursor);

                    ArrayList<User> users = new ArrayList<>();
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        users.add(user);
                        conversation.participants = users;
                    }

                    if (MediaUtils.isEmpty(conversation.getOaId()))
                        conversations.add(conversation);
                    else if (conversation.getCreator().equals(userId))
                        conversations.add(conversation);
                } else {
                    Conversation conversation = conversations.get(conversations.size() - 1);
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        if (conversation.participants == null) {
                            conversation.participants = new ArrayList<>();
                        }
                        conversation.participants.add(user);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Swapping the arguments sorts newest first; for example, updateAt values 300, 100 and 200
        // come out as 300, 200, 100.
        Collections.sort(conversations, (first, second) -> Long.compare(second.getUpdateAt(), first.getUpdateAt()));

        return conversations;
    }

    /**
     * Groups rows the same way as getConversations, but only for conversations with the given
     * oa_id and without the creator filter. The result is sorted newest first by updateAt.
     */
    public final ArrayList<Conversation> getOaConversations(String userId, String oaId) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        String sql = "SELECT conversations.*, members.* FROM conversations "
                + "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq,participants.last_msg_received_seq,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id "
                + "WHERE conversations.user_id = ? AND conversations.oa_id = ? "
                + "ORDER BY conversations.conversation_id, members.user_id ASC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{userId, oaId});
        if (cursor.moveToFirst()) {
            do {
                String conversationId = cursor.getString(2);
                if (conversations.isEmpty() || (!conversationId.equals(conversations.get(conversations.size() - 1).getId()))) {
                    Conversation conversation = conversationFromCursor(cursor);

                    ArrayList<User> users = new ArrayList<>();
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        users.add(user);
                        conversation.participants = users;
                    }

                    conversations.add(conversation);
                } else {
                    Conversation conversation = conversations.get(conversations.size() - 1);
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        if (conversation.participants == null) {
                            conversation.participants = new ArrayList<>();
                        }
                        conversation.participants.add(user);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        Collections.sort(conversations, (first, second) -> Long.compare(second.getUpdateAt(), first.getUpdateAt()));

        return conversations;
    }

    /**
     * types is pasted into the SQL text as it stands, so it must be a comma-separated list of
     * stored type values, such as 1,2. isEnded is bound as 1 or 0 to match the ended column.
     * Grouping and sorting follow getConversations, with no oa_id filter.
     */
    public final ArrayList<Conversation> getConversationsByType(String fromUserId, boolean isEnded, String types) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        String sql = "SELECT conversations.*, members.* FROM conversations "
                + "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,participants.last_msg_seen_seq,participants.last_msg_received_seq,users.*  FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members ON conversations.conversation_id = members.conversation_id "
                + "WHERE conversations.user_id = ? "
                + "AND conversations.type in (" + types + ") "
                + "AND conversations.ended = ? "
                + "ORDER BY conversations.conversation_id, members.user_id ASC";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{fromUserId, isEnded ? "1" : "0"});
        if (cursor.moveToFirst()) {
            do {
                String conversationId = cursor.getString(2);
                if (conversations.isEmpty() || (!conversationId.equals(conversations.get(conversations.size() - 1).getId()))) {
                    Conversation conversation = conversationFromCursor(cursor);

                    ArrayList<User> users = new ArrayList<>();
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        users.add(user);
                        conversation.participants = users;
                    }

                    conversations.add(conversation);
                } else {
                    Conversation conversation = conversations.get(conversations.size() - 1);
                    User user = userFromCursor(cursor);
                    if (user != null) {
                        if (conversation.participants == null) {
                            conversation.participants = new ArrayList<>();
                        }
                        conversation.participants.add(user);
                    }
                }
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        Collections.sort(conversations, (first, second) -> Long.compare(second.getUpdateAt(), first.getUpdateAt()));

        return conversations;
    }

    /**
     * Returns the matching message or null. The unique key on message_id and user_id means at most
     * one row can match.
     */
    public final Message getMessage(final String convId, final String messageId, final String userId) {
        String sql = "SELECT * "
                + "FROM messages "
                + "WHERE conversation_id = ? AND user_id = ? AND message_id = ?";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, userId, messageId});
        if (cursor.moveToFirst()) {
            Message message = messageFromCursor(cursor);

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return message;
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return null;
    }

    /**
     * Takes the count newest rows by server time, then sorts them oldest first with
     * compareByCreatedAt. The LIMIT looks at server time alone, so a row with server time 0 only
     * makes the cut when fewer than count rows have a later time. It returns an empty list when
     * nothing is stored.
     */
    public final ArrayList<Message> getMessages(String convId, int count, String fromUserId) {
        ArrayList<Message> messages = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?";
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, fromUserId, String.valueOf(count)});
        if (cursor.moveToFirst()) {
            do {
                Message message = messageFromCursor(cursor);
                messages.add(message);
            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        Collections.sort(messages, ConversationDatabase::compareByCreatedAt);

        return messages;
    }
}
