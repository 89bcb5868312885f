/*
 * Immutable pair of integers, a recording status and a play user count, fixed at construction and
 * read through getters.
 */
package com.norravo.live.core.model;

public class LiveContext {
    private final int recordingStatus;
    private final int playUserCount;

    public LiveContext(int recordingStatus, int playUserCount) {
        this.recordingStatus = recordingStatus;
        this.playUserCount = playUserCount;
    }

    public int getRecordingStatus() {
        return recordingStatus;
    }

    public int getPlayUserCount() {
        return playUserCount;
    }
}
