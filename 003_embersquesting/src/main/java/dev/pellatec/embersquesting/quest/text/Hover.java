package dev.pellatec.embersquesting.quest.text;

import org.jetbrains.annotations.Nullable;

/** A hover tooltip: text, an item, or an image with its size. */
public record Hover(@Nullable String text, @Nullable ItemRef item, @Nullable String image,
        /** Image width in pixels. */
        int width,
        /** Image height in pixels. */
        int height) {
}
