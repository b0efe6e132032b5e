/*
 * Sends outgoing packets through one connection from a single thread. Callers enqueue into
 * sendQueue, and run takes the packets one at a time. A packet is written when the client is
 * connected. Otherwise only an authentication packet goes out, and only on an active connection;
 * every other packet is parked in pendingQueue.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PacketSendThread extends Thread {

    public final LinkedBlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<Packet> pendingQueue = new LinkedBlockingQueue<>();
    public SocketConnectionThread connection;
    public final MilatroClient client;
    public boolean running = false;

    public PacketSendThread(MilatroClient client) {
        this.client = client;
    }

    public void enqueue(Packet packet) {
        try {
            this.sendQueue.put(packet);
        } catch (InterruptedException ex) {
            Logger.getLogger(PacketSendThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        // A second call to run on the same object returns at once instead of starting another
        // loop.
        if (running) {
            return;
        }
        running = true;
        while (running) {
            try {
                // take blocks until a packet arrives; an interrupt is logged and the loop goes
                // back to waiting.
                Packet packet = sendQueue.take();
                if (connection != null && client.isConnected()) {
                    connection.writePacket(packet);
                } else {
                    // Before login only the authentication packet may go out; the rest waits
                    if (packet.serviceId == EventType.AUTHEN.code && connection != null && connection.isActive()) {
                        connection.writePacket(packet);
                    } else {
                        pendingQueue.put(packet);
                    }
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(PacketSendThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
