/*
 * Defines a quest task that completes once a player has heard enough of one audio or video
 * resource, counted either in seconds or as a percentage of its length. The codec accepts only a
 * source ending in a known media extension, with exactly one of the two measures set. target,
 * onListen, count and describe all branch on whether seconds is set, so the goal, the progress and
 * the display always use the same mode.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Listen to a piece of audio or video, either a fixed number of seconds or to a fraction of its
 * own length.
 */
public record ListenTask(String source, Optional<Integer> seconds, Optional<Integer> percent)
        implements Task {

    /**
     * Accepted suffixes, the audio ones followed by the video ones; the same list is quoted in the
     * error text.
     */
    public static final List<String> EXTENSIONS =
            Stream.concat(AudioContent.EXTENSIONS.stream(), VideoContent.EXTENSIONS.stream()).toList();

    /**
     * Seconds must be at least 1 and percent must be from 1 to 100; values out of range fail
     * before the cross-field checks below run.
     */
    public static final MapCodec<ListenTask> CODEC = RecordCodecBuilder.<ListenTask>mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("source").forGetter(ListenTask::source),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("seconds").forGetter(ListenTask::seconds),
            Codec.intRange(1, 100).optionalFieldOf("percent").forGetter(ListenTask::percent)
    ).apply(instance, ListenTask::new)).validate(task -> {
        // Equal presence means both are set or both are missing, and either case is rejected, so
        // exactly one mode survives.
        if (task.seconds.isPresent() == task.percent.isPresent()) {
            return DataResult.error(() -> "Listen task needs either seconds or percent");
        }
        // True when the source ends with none of the extensions; such a source fails, as does one
        // that is not a valid id.
        boolean asset = EXTENSIONS.stream().noneMatch(task.source::endsWith);
        if (asset || Identifier.tryParse(task.source) == null) {
            return DataResult.error(() -> "Listen task source " + task.source + " must be a "
                    + String.join(", ", EXTENSIONS) + " resource id");
        }
        return DataResult.success(task);
    });

    @Override
    public TaskType<?> type() {
        return Tasks.LISTEN;
    }

    @Override
    public long target() {
        // Seconds when set, otherwise percent; orElseThrow only fires for a task built with
        // neither, which the codec never produces.
        return seconds.orElseGet(percent::orElseThrow);
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.LISTEN);
    }

    @Override
    public boolean listens(Identifier source) {
        return source.equals(Identifier.tryParse(this.source));
    }

    @Override
    public double onListen(ServerPlayer player, double heard, double duration) {
        // Seconds mode passes the heard seconds through, while percent mode converts them, so 30
        // of 120 seconds gives 25.0. A zero duration yields 0 instead of dividing by it.
        return seconds.isPresent() ? heard : duration > 0 ? heard / duration * 100.0 : 0.0;
    }

    @Override
    public String count(long value) {
        return seconds.isPresent() ? value + " s" : value + "%";
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.JUKEBOX);
    }

    @Override
    public Component describe() {
        // Drops everything from the last dot, so a:music/theme.ogg is humanized from a:music/theme
        // and reads Theme.
        Component name = Component.literal(Names.humanize(source.substring(0, source.lastIndexOf('.'))));
        return seconds.isPresent()
                ? Component.translatable("embersquesting.task.listen.seconds", name,
                        Component.translatable("embersquesting.unit.seconds", seconds.get()))
                : Component.translatable("embersquesting.task.listen.percent", percent.get() + "%", name);
    }
}
