/*
 * Base for server notifies; each subclass fills its fields from the notify's data in decode.
 */
package com.taldelor.live.core.socketIO.packet;

import org.json.JSONObject;

public abstract class BaseSocketNotify {
    protected abstract void decode(JSONObject data);
}
