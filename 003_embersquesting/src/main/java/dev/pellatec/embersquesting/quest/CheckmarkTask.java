/*
 * A task with a target of 1 that progresses only through submission. It registers the SUBMIT hook
 * alone, always reports itself submittable, and any submit sets progress straight to 1.
 */
package dev.pellatec.embersquesting.quest;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * A task that completes when the player submits it; nothing is collected.
 */
public record CheckmarkTask() implements Task {
    public static final Identifier ICON = Identifier.fromNamespaceAndPath("embersquesting", "checkmark");

    @Override
    public TaskType<?> type() {
        return Tasks.CHECKMARK;
    }

    @Override
    public ItemStack icon() {
        // Builds a fresh stack of the item registered under ICON on every call.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(ICON));
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.SUBMIT);
    }

    @Override
    public boolean submittable() {
        return true;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        // The current count is ignored, so submitting again still returns 1.
        return 1;
    }
}
