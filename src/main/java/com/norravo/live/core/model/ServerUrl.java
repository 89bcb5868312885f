package com.norravo.live.core.model;

/**
 * The servers a token gives access to: the chat server and the P2P server info (JSON text).
 */
public class ServerUrl {
    private final String chatWebServerUrl;
    private final String p2pServerInfo;

    public ServerUrl(String chatWebServerUrl, String p2pServerInfo) {
        this.chatWebServerUrl = chatWebServerUrl;
        this.p2pServerInfo = p2pServerInfo;
    }

    public String getChatWebServerUrl() {
        return chatWebServerUrl;
    }

    public String getP2PServerInfo() {
        return p2pServerInfo;
    }
}
