package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

/**
 * One mapping of a block to an optional click action and tooltip lines.
 * {@code use} defaults to {@code true}.
 */
public record BlockClick(String block, Optional<ClickAction> click, List<String> tooltip, boolean use) {

    /**
     * A missing tooltip reads as an empty list and a missing click as empty, so only block is
     * required.
     */
    public static final Codec<BlockClick> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("block").forGetter(BlockClick::block),
            ClickAction.CODEC.optionalFieldOf("click").forGetter(BlockClick::click),
            Codec.STRING.listOf().optionalFieldOf("tooltip", List.of()).forGetter(BlockClick::tooltip),
            Codec.BOOL.optionalFieldOf("use", true).forGetter(BlockClick::use)
    ).apply(instance, BlockClick::new));
}
