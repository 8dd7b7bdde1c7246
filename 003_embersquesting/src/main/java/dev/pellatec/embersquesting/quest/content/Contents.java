/*
 * Registry of content kinds, keyed by the name written in each element's type field. Every
 * register call adds a ContentType to TYPES. The dispatch codec looks up the type field in TYPES
 * to choose which field codec decodes the rest of the map. When encoding, it reads the name back
 * from Content.type(). LINE lets a page line be either a bare string or a full content element.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class Contents {
    /**
     * A LinkedHashMap, so iteration follows registration order. This map is declared before the
     * registration constants, so it already exists when their static initialisers call register.
     */
    private static final Map<String, ContentType<?>> TYPES = new LinkedHashMap<>();

    /**
     * The lookup happens at decode time, not when the codec is built. A name missing from TYPES,
     * for example "imagee", gives an error result rather than an exception.
     */
    private static final Codec<ContentType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(name -> {
        ContentType<?> type = TYPES.get(name);
        return type == null ? DataResult.error(() -> "Unknown content type: " + name) : DataResult.success(type);
    }, ContentType::name);

    /**
     * Reads the "type" key to pick a ContentType, then decodes the remaining fields of the same
     * map with that type's codec.
     */
    public static final MapCodec<Content> MAP_CODEC = TYPE_CODEC.dispatchMap("type", Content::type, ContentType::codec);
    /** The codec for any content, dispatched on its {@code type} field. */
    public static final Codec<Content> CODEC = MAP_CODEC.codec();

    /** A line that is either plain text or a content element. */
    public static final Codec<Either<String, Content>> LINE = Codec.either(Codec.STRING, CODEC);

    /**
     * Each built-in kind registers once while the class initialises. Reusing any of these names in
     * a later register call throws.
     */
    public static final ContentType<ImageContent> IMAGE = register("image", ImageContent.CODEC);
    public static final ContentType<ItemContent> ITEM = register("item", ItemContent.CODEC);
    public static final ContentType<EntityContent> ENTITY = register("entity", EntityContent.CODEC);
    public static final ContentType<LabelContent> LABEL = register("label", LabelContent.CODEC);
    public static final ContentType<SceneContent> SCENE = register("scene", SceneContent.CODEC);
    public static final ContentType<UiContent> UI = register("ui", UiContent.CODEC);
    public static final ContentType<ScriptContent> SCRIPT = register("script", ScriptContent.CODEC);
    public static final ContentType<DividerContent> DIVIDER = register("divider", DividerContent.CODEC);
    public static final ContentType<ButtonContent> BUTTON = register("button", ButtonContent.CODEC);
    public static final ContentType<LocateContent> LOCATE = register("locate", LocateContent.CODEC);
    public static final ContentType<RecipeContent> RECIPE = register("recipe", RecipeContent.CODEC);
    public static final ContentType<VideoContent> VIDEO = register("video", VideoContent.CODEC);
    public static final ContentType<AudioContent> AUDIO = register("audio", AudioContent.CODEC);

    private Contents() {
    }

    @Nullable
    public static ContentType<?> type(String name) {
        return TYPES.get(name);
    }

    public static <T extends Content> ContentType<T> register(String name, MapCodec<T> codec) {
        ContentType<T> type = new ContentType<>(name, codec);
        // A duplicate name keeps the first registration and throws, so an existing kind can never
        // be replaced silently.
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("Content type already registered: " + name);
        }

        return type;
    }
}
