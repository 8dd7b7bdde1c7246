package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;

/**
 * What a quest grants. A reward is {@link Auto#MANUAL} by default; {@link Auto#CLAIM}
 * and {@link Auto#SILENT} are the other grant modes.
 *
 * <p>Any reward can be wrapped by {@link FlaggedReward} to override its auto,
 * claim-all, team, title and icon settings.</p>
 */
public interface Reward {
    /** How a reward is granted once earned. */
    enum Auto implements StringRepresentable {
        MANUAL,
        CLAIM,
        SILENT;

        public static final Codec<Auto> CODEC = StringRepresentable.fromEnum(Auto::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The type's name and codec must match the implementing record for encoding to work.
     */
    RewardType<?> type();

    void give(ServerPlayer player);

    /** {@code quest} names the quest the reward is given for. */
    default void give(ServerPlayer player, String quest) {
        // Rewards that ignore which quest they belong to only need to implement the one-argument
        // give.
        give(player);
    }

    default Component describe() {
        // The default key comes from the type name, for example "embersquesting.reward.item".
        return Component.translatable("embersquesting.reward." + type().name());
    }

    /** Like {@link #describe()}, resolving item data against the given registries. */
    default Component describe(HolderLookup.Provider registries) {
        return describe();
    }

    default ItemStack icon() {
        return ItemStack.EMPTY;
    }

    /** Like {@link #icon()}, resolving item data against the given registries. */
    default ItemStack icon(HolderLookup.Provider registries) {
        return icon();
    }

    /** How this reward is granted once earned. */
    default Auto auto() {
        return Auto.MANUAL;
    }

    /**
     * These defaults (manual, claim-all, no team) are the values at which FlaggedReward.of returns
     * the bare reward.
     */
    default boolean claimAll() {
        return true;
    }

    default boolean team() {
        return false;
    }

    /** The reward under any flag wrapping. */
    default Reward base() {
        return this;
    }
}
