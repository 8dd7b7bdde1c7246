// Stand-in for Minecraft's Language: the current translation table that translatable text reads.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    private static volatile Language instance = fromClasspath("/assets/minecraft/lang/en_us.json");

    public static Language getInstance() {
        return instance;
    }

    /** Set by the client once it has loaded the resource packs' language files. */
    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, run) -> FormattedCharSequence.forward(run, style).accept(sink)
                ? Optional.empty() : FormattedText.STOP_ITERATION, net.minecraft.network.chat.Style.EMPTY).isEmpty();
    }

    /** Reads one flat {"key": "text"} language file. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // The game's loader also rewrites %d and %f style format specifiers to %s as it reads each
        // value; this stub stores each text exactly as written.
        json.getAsJsonObject().entrySet().forEach(entry -> output.accept(entry.getKey(), entry.getValue().getAsString()));
    }

    private static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    // The game's built-in English table, if a copy is on the class path; otherwise keys show as themselves.
    private static Language fromClasspath(String path) {
        Map<String, String> table = new HashMap<>();
        try (InputStream in = Language.class.getResourceAsStream(path)) {
            if (in != null) loadFromJson(in, table::put);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fromMap(table);
    }
}
