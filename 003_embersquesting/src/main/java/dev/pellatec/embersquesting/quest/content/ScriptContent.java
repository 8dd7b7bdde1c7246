package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

/**
 * Quest content backed by the script with the given {@link #id}.
 *
 * <p>{@link #height} is the viewport's pixel height (80 unless authored), and {@link #data} is a
 * string map of extra values that go along with the script.
 */
public record ScriptContent(String id, int height, Map<String, String> data) implements Content {

    /**
     * A missing height decodes as 80 and a missing data map as an empty map; a negative height
     * fails decoding rather than being clamped.
     */
    public static final MapCodec<ScriptContent> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Codec.STRING.fieldOf("id").forGetter(ScriptContent::id),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 80).forGetter(ScriptContent::height),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("data", Map.of()).forGetter(ScriptContent::data)
            ).apply(instance, ScriptContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.SCRIPT;
    }
}
