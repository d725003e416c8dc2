// Stand-in for the host server's SDK: JSON helpers.
package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.Map;

public final class JSONUtil {
    private JSONUtil() {}

    /**
     * Adds {@code value} as string properties: a primitive under {@code key}, an array's items under
     * key0, key1, ..., an object's members under key.member; null adds nothing.
     */
    public static void addProperty(String key, JsonElement value, ImmutableMap.Builder<String, String> properties) {
        if (value == null || value.isJsonNull()) return;
        if (value.isJsonPrimitive()) {
            properties.put(key, value.getAsString());
        } else if (value.isJsonArray()) {
            JsonArray items = value.getAsJsonArray();
            for (int i = 0; i < items.size(); i++) addProperty(key + i, items.get(i), properties);
        } else {
            for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                addProperty(key + "." + member.getKey(), member.getValue(), properties);
            }
        }
    }
}
