/*
 * Reveals or hides one chapter for the claiming player, leaving the per-player state to Chapters.
 * The codec reads a chapter string and an action that defaults to show. The description key is
 * built from the action's serialized name, so show and hide each need their own translation entry.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.Chapters;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Shows or hides a whole chapter for the claiming player. */
public record ChapterReward(
        /** The chapter to show or hide. */
        String chapter,
        /** Whether to reveal or hide it. */
        Action action) implements Reward {
    /**
     * When "action" is absent, the reward reveals the chapter.
     */
    public static final MapCodec<ChapterReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("chapter").forGetter(ChapterReward::chapter),
            Action.CODEC.optionalFieldOf("action", Action.SHOW).forGetter(ChapterReward::action)
    ).apply(i, ChapterReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.CHAPTER;
    }

    @Override
    public void give(ServerPlayer player) {
        // Anything other than HIDE takes the show branch.
        if (action == Action.HIDE) {
            Chapters.hide(player, chapter);
        } else {
            Chapters.show(player, chapter);
        }
    }

    @Override
    public Component describe() {
        // Without a known chapter title, the chapter string is humanized for display. Callers that
        // have the real title use the overload instead.
        return describe(Component.literal(Names.humanize(chapter)));
    }

    /** As {@link #describe()}, but with the given chapter name. */
    public Component describe(Component name) {
        return Component.translatable( "embersquesting.reward.chapter." + action.getSerializedName(), name);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.BOOKSHELF);
    }

    /** Whether the chapter is revealed or hidden. */
    public enum Action implements StringRepresentable {
        SHOW,
        HIDE;

        /**
         * fromEnum matches the lowercase names from getSerializedName, so data files write "show"
         * or "hide".
         */
        public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercase form the same under every default locale, which both
            // the codec and the translation keys depend on.
            return name().toLowerCase(Locale.ROOT);
        }
    }

}
