/*
 * Two kinds of room identifier, passed to createSession as its type.
 */
package com.norravo.live.core.model;

public enum RoomIdType {
    TALDELOR, THIRD
}
