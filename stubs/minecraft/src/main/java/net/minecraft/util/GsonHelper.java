// Stand-in for Minecraft's GsonHelper: reading JSON objects with typed, defaulted getters.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import java.io.Reader;
import java.io.StringReader;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** Leniently reads one JSON object. */
    public static JsonObject parse(Reader reader) {
        JsonReader json = new JsonReader(reader);
        json.setStrictness(Strictness.LENIENT);
        JsonElement element = JsonParser.parseReader(json);
        if (!element.isJsonObject()) throw new JsonParseException("JSON data was null or empty");
        return element.getAsJsonObject();
    }

    public static JsonObject parse(String text) {
        return parse(new StringReader(text));
    }

    public static String getAsString(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        JsonElement element = json.get(key);
        // Minecraft names the element's kind in this message (such as an array), while this stub
        // prints the element itself.
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string, was " + element);
        return element.getAsString();
    }

    public static String getAsString(JsonObject json, String key, String fallback) {
        return json.has(key) ? getAsString(json, key) : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key, JsonObject fallback) {
        if (!json.has(key)) return fallback;
        if (!json.get(key).isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + json.get(key));
        return json.getAsJsonObject(key);
    }

    public static JsonArray getAsJsonArray(JsonObject json, String key, JsonArray fallback) {
        if (!json.has(key)) return fallback;
        if (!json.get(key).isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + json.get(key));
        return json.getAsJsonArray(key);
    }
}
