package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.Placeholders;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A reward executed as a command on the server as the player. Placeholders in the command are
 * substituted per player; the output is suppressed by default.
 */
public record CommandReward(
        /** The command to run. */
        String command,
        /** The permission level it runs at; defaults to 2. */
        int permission,
        /** Whether the command's output is suppressed; defaults to true. */
        boolean silent) implements Reward {
    public static final MapCodec<CommandReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("command").forGetter(CommandReward::command),
            Codec.intRange(0, 4).optionalFieldOf("permission", 2).forGetter(CommandReward::permission),
            Codec.BOOL.optionalFieldOf("silent", true).forGetter(CommandReward::silent)
    ).apply(i, CommandReward::new));

    /**
     * Uses the defaults: permission level 2 and silent output.
     */
    public CommandReward(String command) {
        this(command, 2, true);
    }

    @Override
    public RewardType<?> type() {
        return Rewards.COMMAND;
    }

    @Override
    public void give(ServerPlayer player) {
        // With no quest, placeholders are substituted with an empty quest id.
        give(player, "");
    }

    @Override
    public void give(ServerPlayer player, String quest) {
        // The command runs at the given permission level rather than the player's own level.
        CommandSourceStack source = player.createCommandSourceStack()
                .withPermission(LevelBasedPermissionSet.forLevel(PermissionLevel.byId(permission)));
        if (silent) source = source.withSuppressedOutput();
        player.level().getServer().getCommands()
                .performPrefixedCommand(source, Placeholders.apply(command, player, quest));
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.COMMAND_BLOCK);
    }
}
