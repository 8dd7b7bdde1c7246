package dev.pellatec.embersquesting.quest;

import com.google.common.hash.Hashing;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.util.List;

public record ClickAction(String action, String value, boolean once, Gate gate, // Permission level the click needs.
        int permission) {
    // Every action a click can take.
    public static final List<String> ACTIONS = List.of(
            "open_quest", "open_chapter", "open_book", "track_quest",
            "open_url", "run_command", "suggest_command", "copy");
    // Default permission level for a click.
    public static final int PERMISSION = 2;

    public static final Codec<ClickAction> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("action").forGetter(ClickAction::action),
            Codec.STRING.optionalFieldOf("value", "").forGetter(ClickAction::value),
            Codec.BOOL.optionalFieldOf("once", false).forGetter(ClickAction::once),
            Gate.CODEC.forGetter(ClickAction::gate),
            Codec.intRange(0, 4).optionalFieldOf("permission", PERMISSION).forGetter(ClickAction::permission)
    ).apply(instance, ClickAction::new));

    public ClickAction(String action, String value) {
        this(action, value, false);
    }

    public ClickAction(String action, String value, boolean once) {
        this(action, value, once, Gate.NONE, PERMISSION);
    }

    // The targeted quest: the value as a bare name inside this chapter, or "chapter/quest" as is.
    public String quest(String chapter) {
        return value.contains("/") ? value : chapter + "/" + value;
    }

    // Whether the click runs a command.
    public boolean command() {
        return action.equals("run_command");
    }

    // Whether the click has to be handled by the server.
    public boolean server() {
        return command() || gate.gated();
    }

    // Stable id for the taken-set: a content hash so reordering the book keeps the click used.
    // A non-default gate or permission also keys on the encoded action, so changing them
    // rearms a click taken under the old one.
    public String key() {
        String scope = gate.equals(Gate.NONE) && permission == PERMISSION ? ""
                : "\u0000" + CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow();
        return Hashing.sha256().hashString(action + "\u0000" + value + "\u0000" + once + scope, StandardCharsets.UTF_8)
                .toString().substring(0, 16);
    }
}
