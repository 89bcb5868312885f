/*
 * Immutable pair of visitor URL strings, set in the constructor and only read through its two
 * getters.
 */
package com.norravo.live.core.model;

public class ClientUrl {
    private final String educVisitorUrl;
    private final String modVisitorShareUrl;

    public ClientUrl(String educVisitorUrl, String modVisitorShareUrl) {
        this.educVisitorUrl = educVisitorUrl;
        this.modVisitorShareUrl = modVisitorShareUrl;
    }

    public String getEducVisitorUrl() {
        return educVisitorUrl;
    }

    public String getModVisitorShareUrl() {
        return modVisitorShareUrl;
    }
}
