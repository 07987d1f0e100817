package io.jalvato.networking;

import io.jalvato.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of a request body; a nested Param becomes a nested object and a null value is left
 * out.
 */
public class Param {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Param put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                json.putOpt(entry.getKey(), value instanceof Param ? ((Param) value).toJson() : value);
            }
        } catch (JSONException e) {
            Logger.e("Failed to build request body", e);
        }
        return json;
    }
}
