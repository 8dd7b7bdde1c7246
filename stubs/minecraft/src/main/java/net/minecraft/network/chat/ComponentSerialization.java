// Stand-in for Minecraft's ComponentSerialization: the JSON text-component form, as a codec and over the network.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
        try {
            return DataResult.success(fromJson(dynamic.convert(JsonOps.INSTANCE).getValue()));
        } catch (RuntimeException e) {
            return DataResult.error(e::getMessage);
        }
    }, component -> new Dynamic<>(JsonOps.INSTANCE, toJson(component)));
    /**
     * Writes the component's JSON as one UTF-8 string; the game sends components as NBT, so these
     * bytes do not match its packets.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            return fromJson(JsonParser.parseString(ByteBufCodecs.STRING_UTF8.decode(buf)));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component component) {
            ByteBufCodecs.STRING_UTF8.encode(buf, toJson(component).toString());
        }
    };

    private ComponentSerialization() {
    }

    static JsonElement toJson(Component component) {
        Style style = component.getStyle();
        if (component.getContents() instanceof PlainTextContents(String text) && style.isEmpty() && component.getSiblings().isEmpty()) {
            return new JsonPrimitive(text);
        }
        JsonObject out = new JsonObject();
        switch (component.getContents()) {
            case PlainTextContents(String text) -> out.addProperty("text", text);
            case TranslatableContents translatable -> {
                out.addProperty("translate", translatable.getKey());
                if (translatable.getFallback() != null) out.addProperty("fallback", translatable.getFallback());
                if (translatable.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.getArgs()) {
                        with.add(switch (arg) {
                            case Component c -> toJson(c);
                            case Number n -> new JsonPrimitive(n);
                            case Boolean b -> new JsonPrimitive(b);
                            default -> new JsonPrimitive(String.valueOf(arg));
                        });
                    }
                    out.add("with", with);
                }
            }
            default -> out.addProperty("text", component.getContents().visit(text -> java.util.Optional.of(text)).orElse(""));
        }
        if (style.getColor() != null) out.addProperty("color", style.getColor().serialize());
        if (style.bold() != null) out.addProperty("bold", style.bold());
        if (style.italic() != null) out.addProperty("italic", style.italic());
        if (style.underlined() != null) out.addProperty("underlined", style.underlined());
        if (style.strikethrough() != null) out.addProperty("strikethrough", style.strikethrough());
        if (style.obfuscated() != null) out.addProperty("obfuscated", style.obfuscated());
        if (style.getClickEvent() != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", style.getClickEvent().action());
            switch (style.getClickEvent()) {
                case ClickEvent.RunCommand run -> click.addProperty("command", run.command());
                case ClickEvent.OpenFile file -> click.addProperty("path", file.path());
                case ClickEvent.CopyToClipboard copy -> click.addProperty("value", copy.value());
            }
            out.add("click_event", click);
        }
        if (style.getHoverEvent() instanceof HoverEvent.ShowText(Component value)) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("value", toJson(value));
            out.add("hover_event", hover);
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(toJson(sibling)));
            out.add("extra", extra);
        }
        return out;
    }

    static Component fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) throw new IllegalArgumentException("Unexpected empty array of components");
            MutableComponent first = fromJson(array.get(0)).copy();
            for (int i = 1; i < array.size(); i++) first.append(fromJson(array.get(i)));
            return first;
        }
        if (!json.isJsonObject()) throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
        JsonObject object = json.getAsJsonObject();
        MutableComponent out;
        if (object.has("text")) {
            out = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            String key = object.get("translate").getAsString();
            String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
            JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement arg = with.get(i);
                args[i] = arg.isJsonPrimitive() ? primitive(arg.getAsJsonPrimitive()) : fromJson(arg);
            }
            out = Component.translatableWithFallback(key, fallback, args);
        } else {
            throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
        }
        // Font, insertion and shadow_color are never read here and are dropped, unlike in the
        // game's style codec.
        Style style = Style.EMPTY;
        if (object.has("color")) style = style.withColor(TextColor.parseColor(object.get("color").getAsString()).getOrThrow(IllegalArgumentException::new));
        if (object.has("bold")) style = style.withBold(bool(object.get("bold")));
        if (object.has("italic")) style = style.withItalic(bool(object.get("italic")));
        if (object.has("underlined")) style = style.withUnderlined(bool(object.get("underlined")));
        if (object.has("strikethrough")) style = style.withStrikethrough(bool(object.get("strikethrough")));
        if (object.has("obfuscated")) style = style.withObfuscated(bool(object.get("obfuscated")));
        if (object.get("click_event") instanceof JsonObject click) {
            String action = click.get("action").getAsString();
            style = style.withClickEvent(switch (action) {
                case "run_command" -> new ClickEvent.RunCommand(click.get("command").getAsString());
                case "open_file" -> new ClickEvent.OpenFile(click.get("path").getAsString());
                case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(click.get("value").getAsString());
                default -> throw new IllegalArgumentException("Unknown click event action: " + action);
            });
        }
        // Only show_text is kept; show_item and show_entity hover events, which the game reads,
        // are dropped here without an error.
        if (object.get("hover_event") instanceof JsonObject hover && "show_text".equals(hover.get("action").getAsString())) {
            style = style.withHoverEvent(new HoverEvent.ShowText(fromJson(hover.get("value"))));
        }
        out.setStyle(style);
        if (object.get("extra") instanceof JsonArray extra) extra.forEach(e -> out.append(fromJson(e)));
        return out;
    }

    private static Object primitive(JsonPrimitive value) {
        return value.isBoolean() ? value.getAsBoolean() : value.isNumber() ? value.getAsNumber() : value.getAsString();
    }

    // NBT carries booleans as bytes, so numbers are accepted too.
    private static boolean bool(JsonElement value) {
        return value.getAsJsonPrimitive().isNumber() ? value.getAsInt() != 0 : value.getAsBoolean();
    }
}
