package com.norravo.live.core.model;

/**
 * A room session's token as the room server issued it; it expires expiresIn seconds after issue.
 */
public class AuthToken {
    public enum RoleType {
        GUEST, HOST
    }

    private final String accessToken;
    private final long expiresIn;
    private final RoleType role;
    private final int userStatus;
    private final long issuedAt = System.currentTimeMillis();

    public AuthToken(String accessToken, long expiresIn, RoleType role, int userStatus) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.role = role;
        this.userStatus = userStatus;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public RoleType getRole() {
        return role;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= issuedAt + expiresIn * 1000;
    }

    /** 0: the user may not use the room. */
    public int getUserStatus() {
        return userStatus;
    }
}
