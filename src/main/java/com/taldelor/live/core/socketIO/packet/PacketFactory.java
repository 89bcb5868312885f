/*
 * A static table maps integer notify ids to notify classes, and createNotify turns an id and a
 * JSON payload into a new decoded instance of the mapped class.
 */
package com.taldelor.live.core.socketIO.packet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PacketFactory {
    private static final Map<Integer, Class<? extends BaseSocketNotify>> NOTIFIES = new HashMap<>();

    public static void addNotifyPacketMapping(int id, Class<? extends BaseSocketNotify> type) {
        // A plain HashMap with no locking, and a second mapping for the same id replaces the
        // first.
        NOTIFIES.put(id, type);
    }

    /** The notify mapped to id, read from data; null for an unmapped id. */
    public static BaseSocketNotify createNotify(int id, JSONObject data) throws Exception {
        Class<? extends BaseSocketNotify> type = NOTIFIES.get(id);
        if (type == null) {
            return null;
        }
        // This throws if the class has no accessible no-argument constructor, and the reflection
        // exception reaches the caller.
        BaseSocketNotify notify = type.getDeclaredConstructor().newInstance();
        notify.decode(data);
        return notify;
    }
}
