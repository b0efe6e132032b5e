package com.milatro.common;

/**
 * A server the client connects to: host or IP, port, and the name the TLS certificate is checked
 * against.
 */
public class SocketAddress {
    private final String ip;
    private final int port;
    /**
     * Kept apart from ip, so a server reached by address can be checked against another name.
     */
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
