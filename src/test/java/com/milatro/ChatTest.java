package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.UserTypingEventListener;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.ChatConversationAttachmentHandler;
import unnamed.MessageLoadHandler;

/**
 * Chat between two connected clients through the stand-in server, from the public API. Both clients
 * share the app's one local database, where rows are kept apart by the client's user id.
 */
public class ChatTest extends ServerTestBase {

    /**
     * The map is concurrent because callbacks add results from other threads while the test thread
     * reads them.
     */
    private final Map<String, BlockingQueue<Object>> results = new ConcurrentHashMap<>();

    private BlockingQueue<Object> queue(String name) {
        // computeIfAbsent lets a callback and take() meet on one queue, whichever of them comes
        // first.
        return results.computeIfAbsent(name, key -> new LinkedBlockingQueue<>());
    }

    /** Waits for the result of the request named name: the value, "ok", or a MilatroError. */
    private Object take(String name) throws InterruptedException {
        // poll returns null on a timeout, which is turned into a failure naming the request.
        Object result = queue(name).poll(20, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no result for " + name);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T success(String name) throws InterruptedException {
        Object result = take(name);
        if (result instanceof MilatroError) {
            throw new AssertionError(name + " failed: " + ((MilatroError) result).getCode() + " " + ((MilatroError) result).getMessage());
        }
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return (T) result;
    }

    private int errorCode(String name) throws InterruptedException {
        Object result = take(name);
        assertTrue(name + " gave " + result, result instanceof MilatroError);
        return ((MilatroError) result).getCode();
    }

    private StatusListener status(String name) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                queue(name).add("ok");
            }

            @Override
            public void onError(MilatroError error) {
                queue(name).add(error);
            }

            @Override
            public void onProgress(int percent) {
                // Progress goes to its own queue, so a percentage is never taken as the final
                // result.
                queue(name + " progress").add(percent);
            }
        };
    }

    private <T> CallbackListener<T> callback(String name) {
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                queue(name).add(result);
            }

            @Override
            public void onError(MilatroError error) {
                queue(name).add(error);
            }
        };
    }

    /**
     * A connected client whose changes reach the recorder as "INSERT MESSAGE hello SENDING" or
     * "UPDATE CONVERSATION conv-1 pin=msg-2 name=x", and typing as "typing alice" / "endTyping alice".
     */
    private MilatroClient chatClient(String userId, Recorder recorder) throws InterruptedException {
        MilatroClient client = connect(userId, recorder);
        client.addChangeEventListener(change -> {
            Object object = change.getObject();
            String what;
            if (object instanceof Message) {
                Message message = (Message) object;
                what = "MESSAGE " + message.getText() + " " + message.getState();
            } else {
                // Any object that is not a Message is taken to be a Conversation. Anything else
                // throws here.
                Conversation conv = (Conversation) object;
                what = "CONVERSATION " + conv.getId() + " pin=" + conv.getPinnedMsgId() + " name=" + conv.getName();
            }
            // The change type comes first, so awaits match a prefix such as "INSERT MESSAGE
            // hello".
            recorder.add(change.getChangeType() + " " + what, null);
        });
        client.addUserTypingEventListener(new UserTypingEventListener() {
            @Override
            public void onTyping(Conversation conversation, User user) {
                recorder.add("typing " + user.getUserId() + " " + conversation.getId(), null);
            }

            @Override
            public void onEndTyping(Conversation conversation, User user) {
                recorder.add("endTyping " + user.getUserId() + " " + conversation.getId(), null);
            }
        });
        return client;
    }

    /**
     * Waits until the client's database writes queued so far are done: change events go out before
     * the rows are written, and later reads on the client's executor see the rows.
     */
    private static void settle(MilatroClient client) throws Exception {
        // This task is queued after the writes already on the database executor. Its countdown
        // means they ran, given that the executor takes tasks in order.
        CountDownLatch done = new CountDownLatch(1);
        client.getDatabaseExecutor().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private Conversation create(MilatroClient client, String name, boolean group, String... users) throws InterruptedException {
        List<User> participants = new ArrayList<>();
        for (String user : users) {
            participants.add(new User(user));
        }
        client.createConversation(participants, name, group, true, callback("create"));
        return success("create");
    }

    private Message send(MilatroClient client, Conversation conv, String text) throws InterruptedException {
        Message message = new Message(text);
        conv.sendMessage(client, message, status("send"));
        success("send");
        // The send fills in the sender.
        assertEquals(client.getUserId(), message.getSender().getUserId());
        return message;
    }

    @Test
    public void conversationMessagesAndReceipts() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("alma", alice);
        MilatroClient bobClient = chatClient("bruno", bob);

        Conversation conv = create(aliceClient, null, false, "bruno");
        alice.await("INSERT CONVERSATION " + conv.getId());
        // the distinct 1:1 conversation is the one bob gets too, and it is in his list
        bobClient.createConversation(Collections.singletonList(new User("alma")), null, false, true, callback("bobCreate"));
        assertEquals(conv.getId(), this.<Conversation>success("bobCreate").getId());
        // This covers the whole time range, with at most 10 conversations.
        bobClient.getConversations(0, Long.MAX_VALUE, 10, null, callback("list"));
        List<Conversation> list = success("list");
        assertEquals(conv.getId(), list.get(0).getId());

        Message message = new Message("hello bob");
        conv.sendMessage(aliceClient, message, status("send"));
        // The message is inserted locally as SENDING before the server answers.
        alice.await("INSERT MESSAGE hello bob SENDING");
        success("send");
        alice.await("UPDATE MESSAGE hello bob SENT");
        assertEquals(Message.State.SENT, message.getState());
        assertTrue(message.getSequence() > 0);
        // This is a prefix match only, so the state bob sees is not checked.
        bob.await("INSERT MESSAGE hello bob");

        bobClient.getTotalUnread(callback("unread"));
        assertEquals(1, (int) success("unread"));
        bobClient.getConversationFromServer(conv.getId(), callback("get"));
        Conversation bobConv = success("get");
        assertEquals(1, bobConv.getTotalUnread());
        bobConv.getLastMessages(bobClient, 10, callback("load"));
        List<Message> loaded = success("load");
        assertEquals(1, loaded.size());
        assertEquals("hello bob", loaded.get(0).getText());
        assertEquals("alma", loaded.get(0).getSenderId());

        // alma's local writes finish first, so the READ receipt updates a row that is already
        // stored.
        settle(aliceClient);
        bobConv.markAllAsRead(bobClient, status("read"));
        success("read");
        alice.await("UPDATE MESSAGE hello bob READ");
        bobClient.getTotalUnread(callback("unread"));
        assertEquals(0, (int) success("unread"));

        User me = new User("alma");
        me.setName("Alice A.");
        aliceClient.updateUserInfo(me, status("profile"));
        success("profile");
        bobClient.getUsersInfo(Arrays.asList("bruno", "alma"), callback("users"));
        List<User> users = success("users");
        // The results follow the order of the requested ids.
        assertEquals("alma", users.get(1).getUserId());
        assertEquals("Alice A.", users.get(1).getName());
        aliceClient.getConversationWithUsers(Collections.singletonList("bruno"), callback("with"));
        assertEquals(conv.getId(), this.<Conversation>success("with").getId());
        aliceClient.getLocalConversations(null, callback("local"));
        assertEquals(conv.getId(), this.<List<Conversation>>success("local").get(0).getId());
    }

    @Test
    public void quickSendsAreEachDelivered() throws Exception {
        Recorder alice = new Recorder();
        MilatroClient aliceClient = chatClient("ava", alice);
        Recorder bob = new Recorder();
        chatClient("bram", bob);
        Conversation conv = create(aliceClient, null, false, "bram");
        conv.sendMessage(aliceClient, new Message("first"), status("first"));
        // ava's client is busy, so her send reply waits while bram's delivered report comes in
        CountDownLatch busy = new CountDownLatch(1);
        aliceClient.getExecutor().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        conv.sendMessage(aliceClient, new Message("second"), status("second"));
        bob.await("INSERT MESSAGE first");
        // This gives bram's delivered report time to arrive while ava's executor is still held.
        Thread.sleep(1000);
        busy.countDown();
        alice.await("UPDATE MESSAGE first DELIVERED");
        // Each message still ends DELIVERED despite the order the held executor imposed.
        alice.await("UPDATE MESSAGE second DELIVERED");
    }

    @Test
    public void editPinRevokeAndDelete() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("amy", alice);
        MilatroClient bobClient = chatClient("ben", bob);
        Conversation conv = create(aliceClient, null, false, "ben");
        Message one = send(aliceClient, conv, "one");
        Message two = send(aliceClient, conv, "two");
        bob.await("INSERT MESSAGE two");
        bobClient.getConversationFromServer(conv.getId(), callback("get"));
        Conversation bobConv = success("get");
        settle(bobClient);

        one.edit(aliceClient, "one edited", status("edit"));
        success("edit");
        bob.await("UPDATE MESSAGE one edited");

        one.pinOrUnpin(aliceClient, true, status("pin"));
        success("pin");
        alice.await("UPDATE CONVERSATION " + conv.getId() + " pin=" + one.getId());
        bob.await("UPDATE CONVERSATION " + conv.getId() + " pin=" + one.getId());

        conv.revokeMessages(aliceClient, Collections.singletonList(two.getId()), false, status("revoke"));
        success("revoke");
        alice.await("DELETE MESSAGE two");
        bob.await("DELETE MESSAGE two");
        // a load with the revoked messages marks only the revoked one deleted
        conv.getLastMessages(aliceClient, 10, true, false, false, callback("withRevoked"));
        for (Message message : this.<List<Message>>success("withRevoked")) {
            // The first argument is only the assertion message.
            assertEquals(message.getId(), message.getId().equals(two.getId()), message.isDeleted());
        }

        settle(bobClient);
        // with bob's database writes held, the conversation's last message is taken after the delete
        CountDownLatch held = new CountDownLatch(1);
        // This holds bob's database writes, so the delete's change event goes out while its row is
        // still stored.
        bobClient.getDatabaseExecutor().execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        bobConv.deleteMessages(bobClient, new JSONArray().put(one.getId()), status("delete"));
        success("delete");
        bob.await("DELETE MESSAGE one edited");
        held.countDown();
        settle(bobClient);
        bobClient.getLocalConversations(null, callback("afterDelete"));
        // With its only remaining message gone, the conversation has no last text.
        assertEquals(null, this.<List<Conversation>>success("afterDelete").get(0).getText());
        bobConv.getLastMessages(bobClient, 10, callback("load"));
        assertEquals(0, this.<List<Message>>success("load").size());

        bobConv.delete(bobClient, status("deleteConv"));
        success("deleteConv");
        bob.await("DELETE CONVERSATION " + conv.getId());
    }

    @Test
    public void groupRenameRolesParticipantsAndTyping() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("ann", alice);
        MilatroClient bobClient = chatClient("bill", bob);
        Conversation group = create(aliceClient, "team", true, "bill", "carol");
        assertTrue(group.isGroup());
        assertEquals("team", group.getName());

        group.updateConversation(aliceClient, "renamed", null, status("rename"));
        success("rename");
        alice.await("UPDATE CONVERSATION " + group.getId() + " pin= name=renamed");
        // the other members hear of each change through a message posted into the conversation
        bob.await("INSERT CONVERSATION " + group.getId() + " pin= name=renamed");

        // only an admin may set roles
        group.setRole(bobClient, "carol", User.Role.ADMIN, status("bobRole"));
        // A non-admin, as bill is at this point, gets 3.
        assertEquals(3, errorCode("bobRole"));
        group.setRole(aliceClient, "bill", User.Role.ADMIN, status("role"));
        success("role");
        aliceClient.getConversationFromServer(group.getId(), callback("get"));
        for (User user : this.<Conversation>success("get").getParticipants()) {
            // ann created the group and bill has just been made admin, while carol stays a member.
            assertEquals(user.getUserId(), user.getUserId().equals("carol") ? User.Role.MEMBER : User.Role.ADMIN, user.getRole());
        }

        group.addParticipants(aliceClient, Collections.singletonList(new User("dave")), callback("add"));
        assertEquals("dave", this.<List<User>>success("add").get(0).getUserId());
        // The added users arrive as a JSON message text.
        bob.await("INSERT MESSAGE {\"added\":[\"dave\"]}");
        group.removeParticipants(aliceClient, Collections.singletonList(new User("dave")), callback("remove"));
        assertEquals("dave", this.<List<User>>success("remove").get(0).getUserId());
        // The removal reaches bob as a conversation update.
        bob.await("UPDATE CONVERSATION " + group.getId());

        group.beginTyping(aliceClient, status("begin"));
        success("begin");
        bob.await("typing ann " + group.getId());
        group.endTyping(aliceClient, status("end"));
        success("end");
        bob.await("endTyping ann " + group.getId());
    }

    @Test
    public void photoIsUploadedThenSent() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("ada", alice);
        chatClient("bert", bob);
        Conversation conv = create(aliceClient, null, false, "bert");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Message photo = new Message(Message.Type.PHOTO);
        photo.setFilePath(file.getPath());
        conv.sendMessage(aliceClient, photo, status("photo"));
        success("photo");
        // Progress arrives in steps, and the largest must be 100.
        assertEquals(100, (int) queue("photo progress").stream().mapToInt(p -> (Integer) p).max().getAsInt());
        // Both the file and its thumbnail are served under the server's file path.
        assertTrue(photo.getFileUrl(), photo.getFileUrl().startsWith(server.getBaseUrl() + "/v1/file/"));
        assertTrue(photo.getThumbnailUrl(), photo.getThumbnailUrl().startsWith(server.getBaseUrl() + "/v1/file/"));
        assertEquals("ada", photo.getSender().getUserId());
        bob.await("INSERT MESSAGE");
        conv.getAttachmentMessages(aliceClient, Message.Type.PHOTO, Long.MAX_VALUE, 10, callback("media"));
        assertEquals(photo.getFileUrl(), this.<List<Message>>success("media").get(0).getFileUrl());

        // a file that cannot be read fails the upload, and the local message goes away
        Message missing = new Message(Message.Type.FILE);
        missing.setFilePath(new File(file.getParent(), "missing.bin").getPath());
        conv.sendMessage(aliceClient, missing, status("file"));
        // An unreadable file fails with 100.
        assertEquals(100, errorCode("file"));
        // This is a prefix match only, since the message has no text.
        alice.await("DELETE MESSAGE");
    }

    @Test
    public void photosKeepTheirOwnThumbnailsAndAnUnreadableOneIsSent() throws Exception {
        MilatroClient aliceClient = chatClient("ida", new Recorder());
        chatClient("jan", new Recorder());
        Conversation conv = create(aliceClient, null, false, "jan");
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // two photos from one folder, sent within the same second
        Message[] photos = new Message[2];
        for (int i = 0; i < 2; i++) {
            Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "photo" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            photos[i] = new Message(Message.Type.PHOTO);
            photos[i].setFilePath(new File(folder, "photo" + i + ".png").getPath());
        }
        conv.sendMessage(aliceClient, photos[0], status("photo0"));
        conv.sendMessage(aliceClient, photos[1], status("photo1"));
        success("photo0");
        success("photo1");
        // Each photo gets its own thumbnail even when both are sent back to back.
        assertNotEquals(photos[0].getThumbnail(), photos[1].getThumbnail());

        // a photo the decoder cannot read goes out as it is (Robolectric's decoder, like a device's, gives no bitmap)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File unreadable = new File(folder, "unreadable.jpg");
        Files.write(unreadable.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        Message photo = new Message(Message.Type.PHOTO);
        photo.setFilePath(unreadable.getPath());
        conv.sendMessage(aliceClient, photo, status("unreadable"));
        success("unreadable");
        // The file on disk is left exactly as written.
        assertEquals("not a picture", new String(Files.readAllBytes(unreadable.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void messagesWithEqualTimesCompareAsEqual() {
        Message first = new Message("first");
        Message second = new Message("second");
        first.setCreatedAt(5);
        second.setCreatedAt(5);
        // Equal times compare as 0 in both handlers.
        assertEquals(0, MessageLoadHandler.compareByCreatedAt(first, second));
        assertEquals(0, ChatConversationAttachmentHandler.compareByCreatedAt(first, second));
    }

    @Test
    public void refusedRequestsReportErrors() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("abby", alice);
        MilatroClient bobClient = chatClient("boris", bob);
        Conversation conv = create(aliceClient, null, false, "boris");

        // nothing to mark before the first message
        conv.markAllAsRead(aliceClient, status("read"));
        // With nothing to mark, the result is -1.
        assertEquals(-1, errorCode("read"));
        aliceClient.getConversationFromServer("no-such-conversation", callback("get"));
        // An unknown conversation gives -3.
        assertEquals(-3, errorCode("get"));
        aliceClient.joinOaConversation("no-such-conversation", status("join"));
        // Joining an unknown conversation gives 1.
        assertEquals(1, errorCode("join"));

        // a refused send takes the local message back out
        bobClient.blockUser("abby", status("block"));
        success("block");
        conv.sendMessage(aliceClient, new Message("blocked"), status("send"));
        // The send is refused with 3 once boris has blocked abby.
        assertEquals(3, errorCode("send"));
        alice.await("INSERT MESSAGE blocked SENDING");
        alice.await("DELETE MESSAGE blocked SENDING");
        settle(aliceClient);
        conv.getLocalMessages(aliceClient, 10, callback("local"));
        // After the refused send, this local read fails with -3.
        assertEquals(-3, errorCode("local"));
    }

    @Test
    public void fileMessageAndMessagesBySequenceAndId() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("alec", alice);
        MilatroClient bobClient = chatClient("bea", bob);
        Conversation conv = create(aliceClient, null, false, "bea");
        Message text = send(aliceClient, conv, "see the file");
        // the first message brings the new conversation to bob
        bob.await("INSERT CONVERSATION " + conv.getId());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These are 300 zero bytes, checked below as the file length.
            out.write(new byte[300]);
        }
        Message upload = new Message(Message.Type.FILE);
        upload.setFilePath(file.getPath());
        conv.sendMessage(aliceClient, upload, status("file"));
        success("file");
        assertTrue(upload.getFileUrl(), upload.getFileUrl().startsWith(server.getBaseUrl() + "/v1/file/"));
        bob.await("INSERT MESSAGE notes.txt");

        bobClient.getConversationFromServer(conv.getId(), callback("get"));
        Conversation bobConv = success("get");
        // Messages after the text's sequence start with the file.
        bobConv.getMessagesAfter(bobClient, text.getSequence(), 10, callback("after"));
        Message received = this.<List<Message>>success("after").get(0);
        assertEquals(upload.getFileUrl(), received.getFileUrl());
        assertEquals("notes.txt", received.getFileName());
        assertEquals(300, received.getFileLength());
        bobConv.getMessagesBefore(bobClient, upload.getSequence(), 10, callback("before"));
        List<Message> before = success("before");
        // Before the file's sequence, only the text remains.
        assertEquals(1, before.size());
        assertEquals("see the file", before.get(0).getText());
        bobConv.getMessages(bobClient, new String[]{upload.getId(), text.getId()}, callback("byId"));
        assertEquals(2, this.<List<Message>>success("byId").size());
    }

    @Test
    public void joinedAndRemovedUsers() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = chatClient("aida", alice);
        MilatroClient bobClient = chatClient("bo", bob);
        MilatroClient carolClient = chatClient("cleo", new Recorder());
        Conversation group = create(aliceClient, "club", true, "bo");

        // cleo is not a participant and joins by the group id alone.
        carolClient.joinOaConversation(group.getId(), status("join"));
        success("join");
        carolClient.getConversationFromServer(group.getId(), callback("get"));
        assertEquals(Conversation.State.DEFAULT, this.<Conversation>success("get").getState());

        // the removed user hears of it and has left the conversation
        group.removeParticipants(aliceClient, Collections.singletonList(new User("bo")), callback("remove"));
        success("remove");
        bob.await("UPDATE CONVERSATION " + group.getId());
        settle(bobClient);
        bobClient.getLocalConversations(null, callback("local"));
        // bo's local copy shows that he has left.
        assertEquals(Conversation.State.LEFT, this.<List<Conversation>>success("local").get(0).getState());
    }
}
