/*
 * Reward that looks up a named RewardTable in the server's quest book when granted and gives
 * whatever the table yields in the chosen mode. resolve does the lookup and the mode switch, and
 * both give overloads route through it, so the table is read at grant time.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Rolls a named {@link RewardTable} and grants the result. */
public record TableReward(String table, Mode mode) implements Reward {

    /**
     * mode is optional and defaults to RANDOM; its serialized names are the lowercase constants,
     * such as "choice".
     */
    public static final MapCodec<TableReward> CODEC = RecordCodecBuilder.mapCodec(
        instance -> instance.group(
            Codec.STRING.fieldOf("table").forGetter(TableReward::table),
            Mode.CODEC.optionalFieldOf("mode", Mode.RANDOM).forGetter(TableReward::mode))
            .apply(instance, TableReward::new));

    /** How a table's entries are resolved into grants. */
    public enum Mode implements StringRepresentable {
        RANDOM, CHOICE, ALL;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public RewardType<?> type() {
        return Rewards.TABLE;
    }

    /**
     * Roll or enumerate the referenced rewards. Unknown tables resolve to nothing.
     */
    public List<Reward> resolve(Map<String, RewardTable> tables) {
        RewardTable found = tables.get(table);
        // A missing table gives an empty list, so give grants nothing and raises no error.
        if (found == null) {
            return List.of();
        }
        return switch (mode) {
            // RANDOM and CHOICE each yield a one-element list of what the table returns; ALL hands
            // back the table's own entry list.
            case RANDOM -> List.of(found.random());
            case CHOICE -> List.of(found.choice());
            case ALL -> found.entries();
        };
    }

    @Override
    public void give(ServerPlayer player) {
        // Routes through the quest-aware overload with an empty quest string.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // Every resolved reward receives the same quest string.
        resolve(ServerQuests.book().tables()).forEach(reward -> reward.give(player, quest));
    }

    @Override
    public Component describe() {
        return describe(mode);
    }

    /** Summary for any table reward; usable without an instance. */
    public static Component describe(Mode mode) {
        // The key ends with the serialized mode, so CHOICE gives
        // "embersquesting.reward.table.choice".
        return Component.translatable("embersquesting.reward.table." + mode.getSerializedName());
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.ENDER_CHEST);
    }
}
