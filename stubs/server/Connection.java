/*
 * Stand-in for the service's server, written for this project's tests, example and README.
 */
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;

/**
 * One client link: the socket, the frame codec and the session that AUTHEN fills in.
 * Frame: "ST" + int32 BE payload length + int16 BE service id + UTF-8 JSON payload.
 */
public final class Connection {

    public final int id;
    public final Socket socket;
    private final OutputStream out;
    /** Set by AUTHEN; null until the client has logged in. */
    public volatile String userId;
    public volatile String deviceId;
    public volatile String sessionId;
    public volatile int projectId;

    Connection(int id, Socket socket) throws IOException {
        this.id = id;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /**
     * Reads frames until the stream ends and hands each to the server.
     */
    void serve(MilatroServer server) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        byte[] header = new byte[2];
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException ex) {
                return;
            }
            int length = in.readInt();
            short service = in.readShort();
            byte[] payload = new byte[Math.max(length, 0)];
            in.readFully(payload);
            String text = new String(payload, StandardCharsets.UTF_8);
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException ex) {
                Logger.getLogger(Connection.class.getName()).log(Level.SEVERE, "Bad JSON on " + this, ex);
                continue;
            }
            server.dispatch(this, service, body);
        }
    }

    /**
     * Writes one frame; a null body goes out with no payload. A failed write closes the link.
     */
    public void send(EventType type, JSONObject body) {
        byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length);
        frame.put((byte) 'S').put((byte) 'T').putInt(payload.length).putShort(type.code).put(payload);
        synchronized (this) {
            try {
                out.write(frame.array());
                out.flush();
            } catch (IOException ex) {
                Logger.getLogger(Connection.class.getName()).log(Level.FINE, null, ex);
                close();
            }
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(Connection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String toString() {
        return "Connection " + id + " (" + userId + ")";
    }
}
