package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.milatro.call.IceRestartTask;
import com.milatro.call.MilatroCall;
import com.milatro.call.VideoQuality;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RendererCommon;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import unnamed.CallStatusCheckTask;
import unnamed.SessionPreferences;

/**
 * 1:1 calls (MilatroCall) between two connected clients through the stand-in server and the WebRTC
 * stand-in.
 */
public class CallTest extends ServerTestBase {

    @Before
    public void grantPermissions() {
        // Both permissions are granted before every test. The camera-refusal test takes CAMERA
        // back afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Both parties of a call store their samples under the same call id in this one process's
     * preferences, where a device only ever has its own, so one entry can outlive its upload and be
     * sent again at every later login; each test leaves none behind.
     */
    @After
    public void dropStoredCallStats() {
        // The instance is fetched first, with its result dropped, before the next line uses the
        // static editor.
        SessionPreferences.getInstance(RuntimeEnvironment.getApplication());
        // commit writes at once, so the next test starts with no "stats" entry left over from this
        // one.
        SessionPreferences.editor.remove("stats").commit();
    }

    /** Records a call's events as "state RINGING 180", "media CONNECTED", "info {..}", "other ANSWERED". */
    private static MilatroCall.MilatroCallListener listener(Recorder recorder) {
        return new MilatroCall.MilatroCallListener() {
            @Override
            public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int code, String message) {
                // The code follows the state, so awaits can match a prefix such as "state CALLING
                // 100" or just "state ANSWERED".
                recorder.add("state " + state + " " + code, null);
            }

            @Override
            public void onMediaStateChange(MilatroCall call, MilatroCall.MediaState state) {
                recorder.add("media " + state, null);
            }

            @Override
            public void onError(MilatroCall call, int code, String message) {
                recorder.add("callError " + code + " " + message, null);
            }

            @Override
            public void onCallInfo(MilatroCall call, JSONObject info) {
                recorder.add("info " + info, null);
            }

            @Override
            public void onLocalStream(MilatroCall call) {
                recorder.add("localStream", null);
            }

            @Override
            public void onRemoteStream(MilatroCall call) {
                recorder.add("remoteStream", null);
            }

            @Override
            public void onHandledOnAnotherDevice(MilatroCall call, MilatroCall.SignalingState state, String reason) {
                recorder.add("other " + state, null);
            }
        };
    }


    /** Starts a call from the client's user; the recorder gets "make ok" once the server gave it an id. */
    private MilatroCall call(MilatroClient client, Recorder recorder, String to, boolean video) throws InterruptedException {
        MilatroCall call = new MilatroCall(client, client.getUserId(), to);
        call.setVideoCall(video);
        call.setCallListener(listener(recorder));
        call.makeCall(status(recorder, "make"));
        return call;
    }

    /** The callee's side of the incoming call, with its listener set. */
    private static MilatroCall incoming(Recorder recorder) throws InterruptedException {
        // incomingCall carries the call object as its value, which awaitValue takes next.
        recorder.await("incomingCall");
        MilatroCall call = recorder.awaitValue(MilatroCall.class);
        call.setCallListener(listener(recorder));
        return call;
    }

    @Test
    public void voiceCallAnsweredControlledAndHungUpByTheCaller() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        MilatroCall out = call(aliceClient, alice, "bob", false);
        alice.await("state CALLING 100");
        alice.await("make ok");
        MilatroCall in = incoming(bob);
        assertEquals(out.getCallId(), in.getCallId());
        assertEquals("alice", in.getFrom());
        assertFalse(in.isVideoCall());

        in.ringing(status(bob, "ring"));
        bob.await("ring ok");
        alice.await("state RINGING 180");
        in.answer(status(bob, "answer"));
        bob.await("state ANSWERED");
        alice.await("state ANSWERED 200");
        alice.await("remoteStream");
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
        assertEquals(1000, out.getCallStatus());

        out.mute(true);
        out.hold(status(alice, "hold"));
        alice.await("hold ok");
        assertTrue(server.call.calls.get(out.getCallId()).onHold);
        out.unHold(status(alice, "unhold"));
        alice.await("unhold ok");
        // The server's record of the call follows both hold and unhold.
        assertFalse(server.call.calls.get(out.getCallId()).onHold);
        out.sendDTMF("12#", status(alice, "dtmf"));
        alice.await("dtmf ok");
        assertEquals("12#", server.call.calls.get(out.getCallId()).digits.toString());
        out.sendCallInfo(new JSONObject().put("note", "from alice"), status(alice, "info"));
        alice.await("info ok");
        bob.await("info {\"note\":\"from alice\"}");
        assertTrue(out.isMute());
        // Muting keeps the track in place but disabled.
        assertFalse(out.mediaSession.audioTrack.enabled());
        in.sendCallInfo(new JSONObject().put("note", "from bob"), null);
        alice.await("info {\"note\":\"from bob\"}");
        out.transferToUserId("nobody", status(alice, "transfer"));
        // An unknown target fails with code 2. The callee handing the call to the caller below
        // succeeds.
        alice.await("transfer error 2");
        in.transferToUserId("alice", status(bob, "transfer"));
        bob.await("transfer ok");

        out.hangup(status(alice, "hangup"));
        alice.await("state ENDED");
        alice.await("hangup ok");
        bob.await("state ENDED");
        assertNull(aliceClient.callMap.get(out.getCallId()));
        // After hangup, neither the client's map nor the server keeps the call.
        assertTrue(server.call.calls.isEmpty());

        // Each side uploads its call-trace log; the stored samples go once the server answered r 0.
        long end = System.currentTimeMillis() + 20000;
        String stats;
        do {
            // Work posted to the main looper only runs when the looper is idled, so each pass
            // drains it before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // This is the same key the @After step removes, read directly from the preferences
            // file of this name.
            stats = RuntimeEnvironment.getApplication().getSharedPreferences("com.milatro.android.sdk", 0).getString("stats", null);
        } while ((stats != null || server.http.callTraceLogs.size() < 2) && System.currentTimeMillis() < end);
        assertNull(stats);
        // Both sides upload under the same call id, so either log serves for this check.
        JSONObject log = server.http.callTraceLogs.get(0);
        assertEquals(out.getCallId(), log.getString("call_id"));
        assertTrue(log.getJSONObject("content").getJSONArray("stats").length() > 0);
    }

    @Test
    public void videoCallHasLocalAndRemoteVideoAndSwitchesCamera() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        MilatroCall out = call(aliceClient, alice, "bob", true);
        alice.await("localStream");
        alice.await("make ok");
        MilatroCall in = incoming(bob);
        assertTrue(in.isVideoCall());
        in.answer(null);
        bob.await("localStream");
        bob.await("remoteStream");
        alice.await("remoteStream");
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
        assertEquals(1, out.localStream.videoTracks.size());
        assertEquals(1, out.remoteStream.videoTracks.size());
        assertEquals(1, in.remoteStream.videoTracks.size());

        in.switchCamera(status(bob, "switch"));
        bob.await("switch ok");
        // Resuming video stops the camera in use before it starts again.
        Recorder capture = new Recorder();
        in.setCaptureSessionListener(captureListener(capture));
        in.resumeVideo();
        capture.await("stopped");
        capture.await("started");
        in.hold(status(bob, "hold"));
        // Hold from the callee at this point is refused with -1.
        bob.await("hold error -1");

        // The existence check hangs up a call the server no longer has.
        server.call.calls.clear();
        // The check is run directly instead of waiting for its schedule.
        new CallStatusCheckTask(out).run();
        alice.await("state ENDED");
        // The cleanup runs on the client's executor after the state is reported.
        aliceClient.getExecutor().submit(() -> { }).get();
        assertNull(aliceClient.callMap.get(out.getCallId()));
    }

    @Test
    public void rejectAndAnswerAreReportedToTheCalleesOtherDevice() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob1 = new Recorder();
        Recorder bob2 = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob1);
        connect("bob", bob2);

        MilatroCall out = call(aliceClient, alice, "bob", false);
        alice.await("make ok");
        MilatroCall in1 = incoming(bob1);
        incoming(bob2);
        out.transferToUserId("bob", status(alice, "transfer"));
        // A transfer before the call is answered is refused with -2.
        alice.await("transfer error -2");
        in1.reject(status(bob1, "reject"));
        bob1.await("reject ok");
        alice.await("state BUSY 486");
        // The callee's other device learns the outcome through onHandledOnAnotherDevice, not
        // through a state change.
        bob2.await("other BUSY");

        out = call(aliceClient, alice, "bob", false);
        alice.await("make ok");
        in1 = incoming(bob1);
        MilatroCall in2 = incoming(bob2);
        in1.answer(null);
        bob2.await("other ANSWERED");
        alice.await("media CONNECTED");
        bob1.await("media CONNECTED");
        in2.answer(null);
        // A second device answering after the first gets -2 through onError.
        bob2.await("callError -2");
        in1.hangup(null);
        alice.await("state ENDED");
        bob2.await("other ENDED");
    }

    @Test
    public void callToAUserWhoIsNotConnectedFails() throws Exception {
        Recorder alice = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        // carol never connects, so the server cannot place the call.
        MilatroCall out = new MilatroCall(aliceClient, "alice", "carol");
        out.setCallListener(listener(alice));
        out.makeCall(status(alice, "make"));
        assertEquals("make error 12", alice.await("make"));
        alice.await("callError 12 Can not make a call.");
        // A refused call is never given an id.
        assertNull(out.getCallId());
    }

    /** Records a renderer's first frame as "NAME first" and its frame size as "NAME size WxH". */
    private static RendererCommon.RendererEvents rendered(Recorder recorder, String name) {
        return new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                recorder.add(name + " first", null);
            }

            @Override
            public void onFrameResolutionChanged(int width, int height, int rotation) {
                recorder.add(name + " size " + width + "x" + height, null);
            }
        };
    }

    /** Waits up to 20 s for a condition that no listener reports. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // This fails at the deadline instead of looping forever. It polls every 20 ms.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void videoCallRendersBothViewsAndCountsStats() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        MilatroCall out = new MilatroCall(aliceClient, "alice", "bob");
        out.setVideoCall(true);
        // The 720p quality is why the local view below reports 1280x720.
        out.setVideoQuality(VideoQuality.QUALITY_720P);
        // Custom data travels with the call and is read back on the callee's side.
        out.setCustom("order 7");
        out.setCallListener(listener(alice));
        out.makeCall(status(alice, "make"));
        alice.await("make ok");
        // The capturer, video source and factory are static, so the caller's camera is shown before
        // the callee (in this same process) starts its own.
        out.renderLocalView(true, rendered(alice, "local"));
        assertEquals("local size 1280x720", alice.await("local size"));
        MilatroCall in = incoming(bob);
        assertEquals("order 7", in.getCustomDataFromYourServer());
        in.answer(null);
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");

        out.renderRemoteView(false, RendererCommon.ScalingType.SCALE_ASPECT_FILL, rendered(alice, "remote"));
        alice.await("remote first");
        in.renderLocalView2(rendered(bob, "local2"));
        bob.await("local2 first");
        in.renderRemoteView2(rendered(bob, "remote2"));
        bob.await("remote2 first");
        in.switchCamera(status(bob, "switch"), "back");
        bob.await("switch ok");

        out.getStats(stats -> alice.add("stats", stats));
        MilatroCall.MilatroCallStats stats = alice.awaitValue(MilatroCall.MilatroCallStats.class);
        // These stats are read on the caller after media has connected both ways.
        assertTrue(stats.callBytesReceived > 0 && stats.videoBytesReceived > 0);
        // This host has no GL, so the frame converts to a blank bitmap, which the library reports as
        // a failed snapshot.
        out.snapShot(callback(alice, "snapshot"));
        assertEquals("snapshot error 1", alice.await("snapshot"));
        out.hangup(null);
        bob.await("state ENDED");
    }

    @Test
    public void voiceCallTurnsOnVideoRestartsIceAndTransfersToAPhone() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        MilatroCall out = call(aliceClient, alice, "bob", false);
        alice.await("make ok");
        MilatroCall in = incoming(bob);
        in.answer(null);
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");

        out.enableVideo(true);
        alice.await("localStream");
        assertTrue(out.isVideoCall());
        // The callee gets the new video track asynchronously and reports it to no listener, so it
        // is polled.
        waitFor(() -> in.remoteStream.videoTracks.size() == 1);

        // Nine checks without received bytes make the callee offer an ICE restart; the caller's
        // answer sets the callee's remote description again.
        in.mediaTimer.cancel();
        // With the periodic timer cancelled, only the nine manual checks below count towards the
        // restart.
        IceRestartTask stalled = new IceRestartTask(in);
        for (int i = 0; i < 9; i++) {
            // A fresh stats object carries no received bytes.
            stalled.onStats(new MilatroCall.MilatroCallStats());
        }
        // The restart goes out asynchronously, so no answer is pending yet right after the loop.
        assertFalse(in.pendingAnswer);
        // The caller's answer arrives later, with no listener event, so both flags are polled.
        waitFor(() -> in.pendingAnswer && in.remoteDescSet);
        // Media rebuilt without video, as for a peer's offer that adds video, leaves the call with the new stream.
        in.client.getExecutor().submit(() -> in.mediaSession.reconfigureMedia(false, false)).get();
        assertEquals(1, in.localStream.audioTracks.size());

        out.transferToPhone("+100", "+200", status(alice, "transfer"));
        alice.await("transfer ok");
        in.hangup(null);
        alice.await("state ENDED");
    }

    @Test
    public void calleeHangingUpBeforeAnsweringStopsTheCallersCamera() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        Recorder capture = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        // These are the capture threads alive before the call. Those found later but not here
        // belong to this call.
        Set<Thread> before = captureThreads();
        MilatroCall out = new MilatroCall(aliceClient, "alice", "bob");
        out.setVideoCall(true);
        out.setCaptureSessionListener(captureListener(capture));
        out.setCallListener(listener(alice));
        out.makeCall(null);
        capture.await("started");
        Set<Thread> started = captureThreads();
        started.removeAll(before);
        MilatroCall in = incoming(bob);
        in.hangup(status(bob, "hangup"));
        bob.await("hangup ok");
        alice.await("state BUSY 486");
        capture.await("stopped");
        assertTrue(server.call.calls.isEmpty());
        // The ended call's capture thread ends too.
        for (Thread thread : started) {
            // The wait is bounded, so a thread that never ends fails the assertion instead of
            // hanging the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    /** Records "started" and "stopped" as the call's camera starts and stops. */
    private static MilatroCall.CaptureSessionListener captureListener(Recorder capture) {
        return new MilatroCall.CaptureSessionListener() {
            @Override
            public void onCapturerStarted() {
                capture.add("started", null);
            }

            @Override
            public void onCapturerStopped() {
                capture.add("stopped", null);
            }
        };
    }

    /** The live capture threads of the stand-in's SurfaceTextureHelpers. */
    static Set<Thread> captureThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // This matches on the thread name only.
        threads.removeIf(thread -> !thread.getName().startsWith("Capture"));
        return threads;
    }

    @Test
    public void callWithAStunServerWithoutCredentialsConnects() throws Exception {
        // This is set before the clients connect and the call is made.
        server.settings.setProperty("iceUrls", "stun:127.0.0.1:3478");
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        MilatroCall out = call(aliceClient, alice, "bob", false);
        alice.await("make ok");
        // A STUN URL without credentials leaves the username empty rather than null.
        assertEquals("", out.iceServers.get(0).username);
        incoming(bob).answer(null);
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
    }

    @Test
    public void videoCallWithoutCameraPermissionIsRefused() throws Exception {
        Recorder alice = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        // This overrides the grant from the @Before step, after connecting, so only the call's own
        // check is affected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call(aliceClient, alice, "bob", true);
        assertEquals("make error -1", alice.await("make"));
        // The refused call never reached the server.
        assertTrue(server.call.calls.isEmpty());
    }
}
