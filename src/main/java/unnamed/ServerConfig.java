package unnamed;

import com.milatro.common.SocketAddress;

import java.util.ArrayList;

/**
 * Static fields, so every client in the process shares these lists and addresses.
 */
public final class ServerConfig {
    public static final ArrayList<SocketAddress> socketAddresses = new ArrayList<>();
    public static final ArrayList<String> failedHosts = new ArrayList<>();
    public static SocketAddress primaryAddress = null;
    public static SocketAddress currentAddress = null;
    public static volatile ServerConfig instance;

    /**
     * The HTTP base URL for file upload and the call-trace log, without a trailing slash. The app sets it
     * through MilatroClient.setBaseUrl.
     */
    public String baseUrl;

    public static ServerConfig getInstance() {
        if (instance == null) {
            synchronized (ServerConfig.class) {
                if (instance == null) {
                    instance = new ServerConfig();
                }
            }
        }
        return instance;
    }
}
