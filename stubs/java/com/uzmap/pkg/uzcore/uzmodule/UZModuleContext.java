/*
 * Stand-in for the hybrid-app engine's call context (not served by any registry): the script's
 * JSON arguments of one call; results are printed as one JSON line each.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {
    private final String name;
    private final JSONObject args;
    private final Context context;

    public UZModuleContext(String name, JSONObject args, Context context) {
        this.name = name;
        this.args = args == null ? new JSONObject() : args;
        this.context = context;
    }

    public String optString(String key) {
        return args.optString(key);
    }

    public int optInt(String key) {
        return args.optInt(key);
    }

    public boolean optBoolean(String key) {
        return args.optBoolean(key);
    }

    public JSONObject optJSONObject(String key) {
        return args.optJSONObject(key);
    }

    public boolean empty() {
        return args.length() == 0;
    }

    public Context getContext() {
        return context;
    }

    /**
     * keep is ignored and the result is printed; the engine's context hands it to the script's
     * callback instead.
     */
    public void success(JSONObject data, boolean keep) {
        print("success", data, null);
    }

    public void error(JSONObject data, JSONObject err, boolean keep) {
        print("error", err, data);
    }

    private void print(String kind, JSONObject value, JSONObject data) {
        try {
            JSONObject line = new JSONObject().put("call", name).put(kind, value == null ? JSONObject.NULL : value);
            System.out.println("error".equals(kind) ? line.put("data", data == null ? JSONObject.NULL : data) : line);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
