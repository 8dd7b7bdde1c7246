package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.QuestEditor;
import dev.pellatec.embersquesting.net.C2SGiveItemPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/// Applies the editor's give-item request on the server — the authoritative side of
/// [C2SGiveItemPayload].
public final class GiveItem {
    private GiveItem() {}

    /// Gives the player the requested item, or refuses when they may not have it or the stack is
    /// empty. The item goes back into the inventory the vanilla way, and a plain message confirms it.
    public static void apply(ServerPlayer player, C2SGiveItemPayload payload) {
        // Permission is read from the player on the server; the client's payload only supplies the
        // stack.
        var stack = giveable(player.permissions().hasPermission(QuestEditor.PERMISSION), payload.stack());
        if (stack.isEmpty()) {
            Refusal.send(player, Component.translatable("embersquesting.refused.give_item").withStyle(ChatFormatting.RED));
            return;
        }
        // The name is taken before the stack is placed, since placing it may empty the stack.
        var name = stack.getDisplayName();
        player.getInventory().placeItemBackInInventory(stack);
        player.sendSystemMessage(Component.translatable("embersquesting.give_item.done", name));
    }

    /// The grant policy: only a player with [QuestEditor#PERMISSION] gets anything, and only one item
    /// at a time. Anything else yields [ItemStack#EMPTY], which [#apply] reads as a refusal.
    static ItemStack giveable(boolean permitted, ItemStack stack) {
        // Only one item is given whatever count the client asked for, e.g. a stack of 64 becomes
        // 1.
        return permitted && !stack.isEmpty() ? stack.copyWithCount(1) : ItemStack.EMPTY;
    }
}
