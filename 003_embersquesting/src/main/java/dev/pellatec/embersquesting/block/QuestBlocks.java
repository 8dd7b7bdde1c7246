/*
 * Server-side handlers and text helpers behind quest link blocks and ports. Link and output
 * requests sent by a client are checked here before anything changes: the position must be loaded
 * and within reach, the block entity must be the right kind, and the player must be allowed to
 * configure it. Only then is a link or output choice stored and confirmed with an overlay message.
 * Output readouts gather the owners' unnarrowed bank contents and send them back in one payload.
 * The formatting helpers turn bank amounts and output choices into translatable chat components.
 */
package dev.pellatec.embersquesting.block;

import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.net.C2SOutputPayload;
import dev.pellatec.embersquesting.net.S2COutputPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

public final class QuestBlocks {
    /**
     * Client-side hook that receives the controller's position when a configurable link block is
     * used; while it is null a click still succeeds but nothing opens.
     */
    @Nullable
    public static Consumer<BlockPos> picker;

    private QuestBlocks() {}

    /**
     * Works on the clicked entity's controller(), so the permission check and the picker position
     * refer to the entity that owns the link. Returns PASS for non-link blocks or players who may
     * not configure; the picker callback runs only on the client, yet SUCCESS is returned on both
     * sides.
     */
    static InteractionResult openPicker(Level level, BlockPos pos, Player player) {
        if (!(level.getBlockEntity(pos) instanceof QuestLinkEntity raw)) return InteractionResult.PASS;
        QuestLinkEntity port = raw.controller();
        if (!port.mayConfigure(player)) return InteractionResult.PASS;
        if (level.isClientSide() && picker != null) picker.accept(port.getBlockPos());
        return InteractionResult.SUCCESS;
    }

    public static void link(ServerPlayer player, C2SLinkPayload payload) {
        BlockPos pos = payload.pos();
        Level level = player.level();
        // Requests for unloaded positions or beyond a reach of 7 blocks are dropped silently.
        if (!level.isLoaded(pos) || !player.isWithinBlockInteractionRange(pos, 7)) return;
        if (!(level.getBlockEntity(pos) instanceof QuestLinkEntity raw)) return;
        QuestLinkEntity port = raw.controller();
        // Only input links take a quest; output ports refuse any link request.
        if (!port.mayConfigure(player) || !port.input()) return;
        // An empty quest id clears the link instead of setting one.
        if (payload.questId().isEmpty()) {
            port.setLink(null);
            player.sendOverlayMessage(Component.translatable("embersquesting.link.cleared"));
            return;
        }
        Quest quest = ServerQuests.book().quest(payload.questId());
        // The quest must exist and be among those shown to this player.
        if (quest == null || !ServerQuests.shown(player).contains(quest.id())) return;
        // The index must be WHOLE (-1) or a real task: for a quest with 3 tasks, -1, 0, 1 and 2
        // pass while 3 and -2 are rejected.
        if (payload.taskIndex() < QuestLink.WHOLE || payload.taskIndex() >= quest.tasks().size()) return;
        port.setLink(new QuestLink(quest.id(), payload.taskIndex()));
        player.sendOverlayMessage(Component.translatable("embersquesting.link.set"));
    }

    /**
     * account() is null for a non-output or unplaced port, in which case empty maps and zero
     * energy are sent. all() drops the port's narrowing so the readout lists every kind, while the
     * current choice travels separately in the payload.
     */
    static void showOutput(ServerPlayer player, QuestPortEntity port) {
        QuestIo.Account account = port.io().account();
        Map<String, Long> fluids = new LinkedHashMap<>();
        Map<String, Long> resources = new LinkedHashMap<>();
        long energy = 0;
        if (account != null) {
            QuestIo.Account all = account.all();
            // Fluids are keyed by registry id string so the payload carries plain text keys.
            all.fluids().forEach((fluid, amount) -> fluids.put(BuiltInRegistries.FLUID.getKey(fluid).toString(), amount));
            energy = all.energy();
            resources.putAll(all.resources());
        }
        NetworkHelper.getInstance().sendToPlayer(player, new S2COutputPayload(
            port.getBlockPos(), port.choice(), fluids, energy, resources));
    }

    /**
     * Unlike link, there is no controller() redirect here: the entity at the position must itself
     * be a port.
     */
    public static void output(ServerPlayer player, C2SOutputPayload payload) {
        BlockPos pos = payload.pos();
        Level level = player.level();
        if (!level.isLoaded(pos) || !player.isWithinBlockInteractionRange(pos, 7)) return;
        if (!(level.getBlockEntity(pos) instanceof QuestPortEntity port)) return;
        if (!accepts(port.mayConfigure(player), port.input(), payload.choice())) return;
        port.choose(payload.choice());
        player.sendOverlayMessage(Component.translatable("embersquesting.port.output.set", given(payload.choice())));
    }

    /**
     * True only for a player who may configure, an output port, and a choice QuestPortEntity
     * accepts; an input port refuses every choice.
     */
    static boolean accepts(boolean configure, boolean input, String choice) {
        return configure && !input && QuestPortEntity.valid(choice);
    }

    /**
     * Names an output choice: empty means everything, "energy" means energy, a valid resource key
     * gets its resource name, a fluid id gets the fluid's name, and anything else is shown as the
     * raw string.
     */
    public static Component given(String choice) {
        if (choice.isEmpty()) return Component.translatable("embersquesting.port.output.everything");
        if (choice.equals("energy")) return Component.translatable("embersquesting.port.output.energy");
        if (ResourceKinds.valid(choice)) return ResourceKinds.name(choice);
        Fluid fluid = QuestIo.fluid(choice);
        return fluid == null ? Component.literal(choice) : Names.fluid(fluid);
    }

    /**
     * Joins fluids, then energy, then resources into one comma-separated line in each map's
     * iteration order; with nothing to list it yields the empty-bank text.
     */
    public static Component contents(Map<Fluid, Long> fluids, long energy, Map<String, Long> resources) {
        List<Component> parts = new ArrayList<>();
        fluids.forEach((fluid, amount) -> parts.add(Component.translatable(
            "embersquesting.bank.fluid", unit("mb", amount), Names.fluid(fluid))));
        // Energy appears only when positive, whereas fluid and resource entries are listed
        // whatever their amount.
        if (energy > 0) parts.add(unit("fe", energy));
        resources.forEach((key, amount) -> parts.add(ResourceKinds.amount(key, amount)));
        return parts.isEmpty() ? Component.translatable("embersquesting.bank.empty")
            : ComponentUtils.formatList(parts, Component.literal(", "));
    }

    public static Component unit(String unit, long amount) {
        // Groups digits in the root locale, so 1234567 becomes "1,234,567" for every player; the
        // unit string, such as "mb" or "fe", selects the translation key.
        return Component.translatable("embersquesting.unit." + unit, String.format(Locale.ROOT, "%,d", amount));
    }
}
