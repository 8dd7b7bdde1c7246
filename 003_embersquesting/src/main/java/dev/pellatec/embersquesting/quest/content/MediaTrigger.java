/*
 * Names the quest events that media can play or stop on, read and written in lower case.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum MediaTrigger implements StringRepresentable {
    ACCEPTED,
    STARTED,
    COMPLETED,
    CLAIMED,
    FAILED,
    RESET;

    public static final Codec<MediaTrigger> CODEC = StringRepresentable.fromEnum(MediaTrigger::values);
    public static final Codec<List<MediaTrigger>> LIST = CODEC.listOf();

    /**
     * Passes content through unless an event appears in both lists, for use as a validate step:
     * play_on [started] with stop_on [started, reset] fails.
     */
    static <T> DataResult<T> apart(T content, List<MediaTrigger> playOn, List<MediaTrigger> stopOn) {
        return playOn.stream().anyMatch(stopOn::contains)
                ? DataResult.error(() -> "play_on and stop_on share an event")
                : DataResult.success(content);
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
