package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

/**
 * Static fields, so every client in the process shares these lists and addresses.
 */
public final class PacketCache {
    public static final ArrayList<SocketAddress> socketAddresses = new ArrayList<>();
    public static final ArrayList<String> hostNames = new ArrayList<>();
    public static SocketAddress primaryAddress = null;
    public static SocketAddress secondaryAddress = null;
}
