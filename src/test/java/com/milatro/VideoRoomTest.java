package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RendererCommon;

import java.util.Set;

/**
 * Video rooms and room calls (MilatroVideo, MilatroRoom, MilatroCall2) through the stand-in server's
 * RoomService and the WebRTC stand-in.
 */
public class VideoRoomTest extends ServerTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void grantMedia() {
        // Camera and microphone permissions are granted before each test, for the local tracks the
        // tests create.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }


    private static MilatroRoomListener roomListener(Recorder r) {
        return new MilatroRoomListener() {
            public void onConnected(MilatroRoom room) {
                r.add("room connected", null);
            }

            public void onDisconnected(MilatroRoom room) {
                r.add("room disconnected", null);
            }

            public void onParticipantConnected(MilatroRoom room, RemoteParticipant p) {
                r.add("joined " + p.getId(), null);
            }

            public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant p) {
                r.add("left " + p.getId(), null);
            }

            public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack t) {
                r.add("track added " + t.getUserId(), t);
            }

            public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack t) {
                r.add("track removed " + t.getUserId(), null);
            }

            public void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from) {
                // The message appears as its JSON text, for example {"text":"hi"}.
                r.add("message " + from.getId() + " " + msg, null);
            }

            public void onVideoTrackNotification(RemoteParticipant p, MilatroVideoTrack t, MilatroVideoTrack.MediaType type) {
                r.add("notice " + p.getId() + " " + type + " " + t.videoEnabled(), null);
            }

            public void onError(MilatroRoom room, MilatroError error) {
                // Unlike Recorder.onConnectionError, the error object is not queued as a value.
                r.add("room error " + error.getCode(), null);
            }
        };
    }

    private static MilatroCall2.MilatroCallListener callListener(Recorder r) {
        return new MilatroCall2.MilatroCallListener() {
            public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
                r.add("state " + state, null);
            }

            public void onMediaStateChange(MilatroCall2 call, MilatroCall2.MediaState state) {
                r.add("media " + state, null);
            }

            public void onError(MilatroCall2 call, int code, String message) {
                r.add("call error " + code + " " + message, null);
            }

            // Ignored: no event is recorded.
            public void onHandledOnAnotherDevice(MilatroCall2 call, MilatroCall2.SignalingState state, String description) {
            }

            public void onLocalStream(MilatroCall2 call) {
                r.add("local stream", null);
            }

            public void onRemoteStream(MilatroCall2 call) {
                // remoteTrack's type shows which stream arrived, CAMERA or SCREEN.
                r.add("remote stream " + call.remoteTrack.getTrackType(), null);
            }

            public void onVideoTrackAdded(MilatroVideoTrack track) {
                r.add("call track added " + track.getTrackType(), null);
            }

            public void onVideoTrackRemoved(MilatroVideoTrack track) {
                r.add("call track removed " + track.getTrackType(), null);
            }

            public void onCallInfo(MilatroCall2 call, JSONObject data) {
            }

            public void onTrackMediaStateChange(String trackId, MilatroVideoTrack.MediaType type, boolean isEnable) {
                r.add("track state " + type + " " + isEnable, null);
            }
        };
    }

    /** Joins the room with a token the server made for the user. */
    private MilatroRoom join(MilatroClient client, String roomId, String userId, Recorder r) throws Exception {
        MilatroRoom room = MilatroVideo.connect(client, server.room.token(roomId, userId), roomListener(r));
        // Earlier events on this recorder are passed over while waiting.
        r.await("room connected");
        return room;
    }

    /** Publishes a camera and microphone track; the other members hear of it as a track added. */
    private MilatroVideoTrack publish(MilatroRoom room, Recorder r) throws Exception {
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(app, new MilatroVideoTrack.Options(), null);
        // The "published" outcome is not awaited here; later awaits pass over it.
        room.publish(track, status(r, "published"));
        return track;
    }

    /** Subscribes to the remote track the recorder was told of, and renders it in a TextureViewRenderer. */
    private MilatroVideoTrack subscribeAndRender(MilatroRoom room, String publisher, Recorder r) throws Exception {
        // A track added event queues its track, so the next MilatroVideoTrack value is that track,
        // provided no older one is still queued.
        r.await("track added " + publisher);
        MilatroVideoTrack remote = r.awaitValue(MilatroVideoTrack.class);
        remote.setListener(new MilatroVideoTrack.Listener() {
            public void onMediaAvailable() {
                r.add("media available", null);
            }

            public void onMediaStateChange(MilatroVideoTrack.MediaState state) {
                r.add("media " + state, null);
            }
        });
        room.subscribe(remote, new MilatroVideoTrack.Options(), status(r, "subscribed"));
        // Media available must come before CONNECTED. If CONNECTED came first, this await would
        // remove it and the next one would time out.
        r.await("media available");
        r.await("media CONNECTED");
        remote.getView2(app);
        remote.renderView2(new RendererCommon.RendererEvents() {
            public void onFirstFrameRendered() {
                r.add("first frame", null);
            }

            public void onFrameResolutionChanged(int width, int height, int rotation) {
                r.add("resolution " + width + "x" + height, null);
            }
        });
        r.await("first frame");
        // The remote frames must be 320x240.
        assertEquals("resolution 320x240", r.await("resolution"));
        return remote;
    }

    @Test
    public void twoMembersExchangeTracksMessagesNoticesAndLeave() throws Exception {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        MilatroClient alice = connect("alice", ra);
        MilatroClient bob = connect("bob", rb);
        String roomId = server.room.createRoom(false);
        // Alice's client uses Bob's token, so the join fails with room error 1. roomA is then set
        // again by a proper join.
        MilatroRoom roomA = MilatroVideo.connect(alice, server.room.token(roomId, "bob"), roomListener(ra));
        ra.await("room error 1");

        roomA = join(alice, roomId, "alice", ra);
        MilatroRoom roomB = join(bob, roomId, "bob", rb);
        // Alice waits for Bob to join before either publishes.
        ra.await("joined bob");
        MilatroVideoTrack aliceTrack = publish(roomA, ra);
        MilatroVideoTrack bobTrack = publish(roomB, rb);
        // Each side subscribes and waits on its own recorder, Alice first.
        MilatroVideoTrack bobRemote = subscribeAndRender(roomA, "bob", ra);
        subscribeAndRender(roomB, "alice", rb);

        aliceTrack.snapshotLocal(new CallbackListener<Bitmap>() {
            public void onSuccess(Bitmap bitmap) {
                ra.add("snapshot " + bitmap.getWidth() + "x" + bitmap.getHeight(), null);
            }

            public void onError(MilatroError error) {
                ra.add("snapshot error " + error.getMessage(), null);
            }
        });
        // The frame goes through SnapshotCapturer and MediaUtils.videoFrameToBitmap; this host has no GL,
        // so glReadPixels leaves the picture blank and the library reports it as a failed snapshot.
        assertEquals("snapshot error Snapshot false", ra.await("snapshot"));

        roomA.sendMessage(new JSONObject().put("text", "hi"), status(ra, "sent"));
        // The prefix matches both "sent ok" and "sent error". Only the unsubscribe below checks
        // for ok.
        ra.await("sent");
        rb.await("message alice {\"text\":\"hi\"}");
        aliceTrack.sendVideoEnableNotification(false, status(ra, "noticed"));
        ra.await("noticed");
        rb.await("notice alice VIDEO false");
        roomA.unsubscribe(bobRemote, status(ra, "unsubscribed"));
        ra.await("unsubscribed ok");

        roomB.unpublish(bobTrack, status(rb, "unpublished"));
        rb.await("unpublished");
        // Alice sees Bob's unpublish as a track removed event.
        ra.await("track removed bob");
        roomA.leave(false, status(ra, "left"));
        ra.await("room disconnected");
        // Bob sees Alice's track removed before he sees her leave.
        rb.await("track removed alice");
        rb.await("left alice");
    }

    @Test
    public void roomCallAnsweredSharesScreenAndIsEndedByCallee() throws Exception {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        MilatroClient alice = connect("alice", ra);
        connect("bob", rb);
        // The last argument is true here and false in voiceRoomCall, the voice call.
        MilatroCall2 caller = new MilatroCall2(alice, "alice", "bob", true);
        caller.setCallListener(callListener(ra));
        caller.makeCall(status(ra, "made"));
        ra.await("made");
        ra.await("state CALLING");
        rb.await("incomingCall2");
        MilatroCall2 callee = rb.awaitValue(MilatroCall2.class);
        callee.setCallListener(callListener(rb));
        callee.ringing(null);
        ra.await("state RINGING");
        callee.answer(status(rb, "answered"));
        ra.await("state ANSWERED");
        ra.await("remote stream CAMERA");
        rb.await("remote stream CAMERA");
        // The caller's media is CONNECTED only after both sides have their camera streams.
        ra.await("media CONNECTED");

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        MilatroScreenCapture capture = new MilatroScreenCapture(activity);
        // createCapture is given an empty Intent and no listener.
        capture.createCapture(new Intent(), null);
        caller.startCaptureScreen(capture, status(ra, "sharing"));
        ra.await("call track added SCREEN");
        rb.await("remote stream SCREEN");
        // Bob's client answers the capture request with a custom message to Alice. Its JSON is
        // queued as a value with status 0.
        alice.sendCustomMessage("bob", new JSONObject().put("type", "capture-request")
                .put("call_id", callee.getCallId()).put("requestId", "r1"), null);
        ra.await("custom bob");
        assertEquals(0, ra.awaitValue(JSONObject.class).getInt("status"));
        // This must be set before mute, so that Alice's listener is told of the audio track state.
        callee.setAutoSendTrackMediaStateChangeEvent(true);
        callee.mute(true);
        ra.await("track state AUDIO false");
        caller.sendDTMF("12#", status(ra, "dtmf"));
        ra.await("dtmf ok");
        caller.stopCaptureScreen(status(ra, "unshared"));
        ra.await("call track removed SCREEN");
        caller.resumeVideo();
        // The callee's remote track went with the screen share, so the old camera track's removal is reported.
        rb.await("call track removed CAMERA");
        rb.await("remote stream CAMERA");
        // leaveRoom releases the room's media (MilatroVideo.release) and joins again with new tracks.
        callee.leaveRoom();
        ra.await("remote stream CAMERA");

        callee.hangup(status(rb, "hung up"));
        rb.await("state ENDED");
        rb.await("hung up");
        ra.await("state ENDED");
    }

    @Test
    public void releasedCameraAndScreenTracksEndTheirCaptureThreads() throws Exception {
        // The threads are taken before the tracks are created, so the difference holds only new
        // ones: one for the camera, one for the screen.
        Set<Thread> before = CallTest.captureThreads();
        MilatroVideoTrack camera = MilatroVideo.createLocalVideoTrack(app, new MilatroVideoTrack.Options(), null);
        MilatroScreenCapture capture = new MilatroScreenCapture(Robolectric.buildActivity(Activity.class).create().get());
        capture.createCapture(new Intent(), null);
        Set<Thread> started = CallTest.captureThreads();
        started.removeAll(before);
        assertEquals(2, started.size());
        camera.release();
        capture.videoTrack.release();
        for (Thread thread : started) {
            // Each thread gets at most 5 s to end after release.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void rejectedRoomCallEndsBusyForTheCaller() throws Exception {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        MilatroCall2 callee = voiceRoomCall(ra, rb)[1];
        callee.reject(status(rb, "rejected"));
        rb.await("rejected");
        rb.await("state ENDED");
        // A rejection ends the callee's call and shows BUSY to the caller.
        ra.await("state BUSY");
    }

    @Test
    public void roomCallCancelledBeforeAnswerEndsForTheCallee() throws Exception {
        Recorder ra = new Recorder();
        Recorder rb = new Recorder();
        MilatroCall2 caller = voiceRoomCall(ra, rb)[0];
        ra.await("state CALLING");
        // The hangup comes after CALLING but before Bob answers.
        caller.hangup(status(ra, "cancelled"));
        ra.await("cancelled ok");
        rb.await("state ENDED");
    }

    /** Alice makes a voice room call to Bob; returns the caller and Bob's incoming call, both with listeners. */
    private MilatroCall2[] voiceRoomCall(Recorder ra, Recorder rb) throws InterruptedException {
        MilatroClient alice = connect("alice", ra);
        connect("bob", rb);
        MilatroCall2 caller = new MilatroCall2(alice, "alice", "bob", false);
        caller.setCallListener(callListener(ra));
        caller.makeCall(null);
        rb.await("incomingCall2");
        MilatroCall2 callee = rb.awaitValue(MilatroCall2.class);
        callee.setCallListener(callListener(rb));
        return new MilatroCall2[] {caller, callee};
    }
}
