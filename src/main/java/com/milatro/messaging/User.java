package com.milatro.messaging;

import java.io.Serializable;

/**
 * A chat user: a participant of a conversation, the sender of a message or the logged-in user.
 * Every getter may return null for a field the server or the database did not give.
 */
public class User implements Serializable {

    /**
     * The role of a participant in a group conversation. The value is the text sent in packets and
     * stored in participants.role.
     */
    public enum Role {
        /**
         * The text, not the ordinal, is the wire and storage form, so reordering the constants is
         * harmless but changing the text is not.
         */
        ADMIN("admin"),
        MEMBER("member");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        /**
         * Unknown, empty or null text maps to MEMBER, so a participant always has a role.
         */
        public static Role getRole(String value) {
            // equalsIgnoreCase is false for null, so no null check is needed; "ADMIN" and "Admin"
            // also match.
            if (ADMIN.value.equalsIgnoreCase(value)) {
                return ADMIN;
            }
            return MEMBER;
        }

        /**
         * The lowercase text to send or store; getRole reads it back.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Public fields and their setters write the same state; neither copies nor checks the value.
     */
    public String userId;
    public String name;
    public String avatarUrl;
    public String email;
    public String phone;
    public String location;
    public String browser;
    public String platform;
    public String device;
    public String ipAddress;
    public String hostName;
    public String userAgent;
    /**
     * Both sequence counters stay 0 until the server or the database sets them.
     */
    public long lastMsgSeqReceived;
    public long lastMsgSeqSeen;
    /**
     * Starts as MEMBER so a user built from partial data still has a role.
     */
    public Role role = Role.MEMBER;

    /**
     * Only the id is required; every other field stays null, 0 or MEMBER until set.
     */
    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public long getLastMsgSeqSeen() {
        return lastMsgSeqSeen;
    }

    public void setLastMsgSeqSeen(long lastMsgSeqSeen) {
        this.lastMsgSeqSeen = lastMsgSeqSeen;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
