package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.network.tcpclient.MilatroCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import server.MilatroServer;
import server.Tokens;
import unnamed.EventType;
import unnamed.MediaUtils;
import unnamed.Packet;

/**
 * Covers login, custom messages, token checks, reconnection, push tokens and TLS against the
 * server provided by ServerTestBase.
 */
public class ConnectionTest extends ServerTestBase {

    /**
     * Made on the first TLS test and reused by the later ones in this class, so keytool runs once
     * per class load.
     */
    private static File keyStore;

    @Test
    public void connectsAndLogsIn() throws Exception {
        MilatroClient client = connect("alice", new Recorder());
        assertEquals("alice", client.getUserId());
    }

    @Test
    public void customMessageReachesTheOtherUser() throws Exception {
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        MilatroClient aliceClient = connect("alice", alice);
        connect("bob", bob);
        aliceClient.sendCustomMessage("bob", new JSONObject().put("hello", "bob"), new StatusListener() {
            @Override
            public void onSuccess() {
                alice.add("sent", null);
            }
        });
        alice.await("sent");
        bob.await("custom alice");
        // Bob's custom message is awaited first, then its JSONObject body is read.
        assertEquals("bob", bob.awaitValue(JSONObject.class).getString("hello"));
    }

    @Test
    public void tokenSignedWithAnotherSecretIsRefused() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = newClient(recorder);
        // The token is signed with a secret other than SECRET, so the server refuses it with code
        // 10 and neither side counts alice as logged in.
        client.connect(Tokens.make("another-secret", "alice", 3600, null));
        assertEquals(10, recorder.awaitValue(MilatroError.class).getCode());
        assertFalse(client.isConnected());
        assertFalse(server.isOnline("alice"));
    }

    @Test
    public void expiredTokenAsksForANewOne() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = newClient(recorder);
        // A lifetime of -60 seconds makes a token that expired a minute ago; the client must ask
        // for a new one and report code 6.
        client.connect(Tokens.make(SECRET, "alice", -60, null));
        recorder.await("newToken");
        assertEquals(6, recorder.awaitValue(MilatroError.class).getCode());
        assertFalse(client.isConnected());
    }

    @Test
    public void droppedLinkReconnectsWithTheSameSession() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = connect("alice", recorder);
        // The server drops the link, so the client reports a disconnect with reconnection on
        // (true) and then a reconnect that keeps the old sessionId.
        server.dropConnections("alice");
        recorder.await("disconnected true");
        recorder.await("connected true");
        assertTrue(client.isConnected());
        assertEquals(client.sessionId, server.connectionsOf("alice").get(0).sessionId);
    }

    @Test
    public void disconnectClosesWithoutReconnecting() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = connect("alice", recorder);
        // A disconnect the client asks for reports false, meaning no reconnect follows.
        client.disconnect();
        recorder.await("disconnected false");
        assertFalse(client.isConnected());
    }

    @Test
    public void registersThenUnregistersAPushToken() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = connect("alice", recorder);
        client.registerPushToken("token-1", status(recorder, "registered"));
        recorder.await("registered ok");
        // The server stores the token prefixed with the app's package name and a slash.
        assertEquals(Set.of(RuntimeEnvironment.getApplication().getPackageName() + "/token-1"), server.core.pushTokens.get("alice"));
        client.unregisterPushToken("token-1", status(recorder, "unregistered"));
        recorder.await("unregistered ok");
        assertTrue(server.core.pushTokens.get("alice").isEmpty());
    }

    @Test
    public void pushTokenRegisteredOfflineIsSentAfterLogin() throws Exception {
        Recorder recorder = new Recorder();
        MilatroClient client = newClient(recorder);
        // Registered with no connection and a null listener; the token is held until login.
        client.registerPushToken("token-2", null);
        client.connect(token("alice"));
        recorder.await("connected false");
        // The server answers 2 to a token it does not hold, so success shows the resend got there first.
        client.unregisterPushToken("token-2", status(recorder, "unregistered"));
        assertEquals("unregistered ok", recorder.await("unregistered"));
    }

    @Test
    public void connectsOverTlsToAPinnedKey() throws Exception {
        Certificate certificate = startTlsServer();
        Recorder recorder = new Recorder();
        // The pin is the Base64 of the certificate's encoded public key, the same key the server
        // presents.
        MilatroClient client = tlsClient(recorder, certificate, Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()));
        client.connect(token("alice"));
        recorder.await("connected false");
        assertTrue(server.isOnline("alice"));
    }

    @Test
    public void tlsServerWithAnotherKeyIsRefused() throws Exception {
        Certificate certificate = startTlsServer();
        Recorder recorder = new Recorder();
        // These bytes are not the server's key encoding, so the pin check fails and the client
        // reports -100 without logging in.
        String otherKey = Base64.getEncoder().encodeToString(new byte[91]);
        MilatroClient client = tlsClient(recorder, certificate, otherKey);
        client.connect(token("alice"));
        recorder.await("error -100");
        assertFalse(client.isConnected());
        assertFalse(server.isOnline("alice"));
    }

    @Test
    public void strictClientAfterATrustAllOneStillChecksTheCertificate() throws Exception {
        Certificate certificate = startTlsServer();
        Recorder trusting = new Recorder();
        MilatroClient first = newClient(trusting);
        // This client accepts any certificate, so the self-signed one gets through without a pin.
        first.setSecure(true);
        first.setTrustAllCertificates(true);
        first.connect(token("alice"));
        trusting.await("connected false");
        // the server's key is pinned, but its self-signed certificate is not trusted
        Recorder strict = new Recorder();
        MilatroClient second = newClient(strict);
        second.setSecure(true);
        second.setPinnedPublicKeys(List.of(Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded())));
        second.connect(token("bob"));
        // The key matches, yet the certificate check still refuses; trust-all must stay with the
        // first client.
        strict.await("error -100");
        assertFalse(second.isConnected());
        assertFalse(server.isOnline("bob"));
    }

    @Test
    public void tokenClaimsAndEmptyPacketsAreRead() throws Exception {
        // "Chloé" gives a '_' in the payload's URL-safe Base64
        String token = Tokens.make(SECRET, "chloe", 3600, new JSONObject().put("displayName", "Chlo\u00e9").put("serviceId", "chat"));
        // The second dot-separated part is the payload; the assertion keeps the test on the
        // URL-safe alphabet it means to exercise.
        assertTrue(token.split("\\.")[1].contains("_"));
        assertEquals("chloe", MediaUtils.parseUserId(token));
        assertEquals("chat", MediaUtils.parseServiceId(token));
        // a packet with no body has no values
        assertNull(new Packet(EventType.PING).getValue("r"));
    }

    /**
     * Restarts the server on TLS with a key made once for this class by the JDK's keytool, and gives its certificate.
     */
    private Certificate startTlsServer() throws Exception {
        if (keyStore == null) {
            File file = new File(Files.createTempDirectory("milatro-tls").toFile(), "server.p12");
            // Uses the keytool of the running JDK; the password "changeit" must match the server
            // settings and the load below.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
            // A failed keytool fails the test before keyStore is set, so the next TLS test tries
            // again.
            assertEquals(0, keytool.waitFor());
            keyStore = file;
        }
        // The server is replaced, because the keystore settings are set before start().
        server.stop();
        server = new MilatroServer(SECRET);
        server.settings.setProperty("keyStore", keyStore.getPath());
        server.settings.setProperty("keyStorePassword", "changeit");
        server.start();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        // The alias "server" is the one given to keytool above.
        return store.getCertificate("server");
    }

    /**
     * A secure client that trusts the certificate, as an app's raw resource, and pins the key.
     */
    private MilatroClient tlsClient(Recorder recorder, Certificate certificate, String pinnedKey) throws Exception {
        byte[] der = certificate.getEncoded();
        Context app = RuntimeEnvironment.getApplication();
        // Returns the DER bytes for any id, so the id 1 given to MilatroCertificate needs no real
        // resource.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(der);
            }
        };
        MilatroClient client = newClient(recorder);
        client.setSecure(true);
        // Routes resource reads through the Resources above, so the certificate is read from the
        // DER bytes.
        client.setCertificates(List.of(new MilatroCertificate(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        }, 1)));
        client.setPinnedPublicKeys(List.of(pinnedKey));
        return client;
    }
}
