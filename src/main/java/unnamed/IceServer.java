package unnamed;

/**
 * One ICE (STUN/TURN) server as the server sends it: "urls", "username" and "credential".
 */
public final class IceServer {
    public final String url, username, password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
}
