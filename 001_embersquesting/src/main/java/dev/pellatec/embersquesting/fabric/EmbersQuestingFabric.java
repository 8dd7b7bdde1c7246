/*
 * Connects the quest system to the Fabric server: startup registration, quest loading and reloads,
 * player join, respawn and disconnect, per-tick work, deaths, damage, dimension changes, block
 * breaks and right-clicks are each forwarded to server-side quest classes. onInitialize runs the
 * shared init first, then optional team compatibility, networking, items, blocks,
 * recipe-serializer sync and commands, and finally the event hooks. The running server is stored
 * in a static field from server start until server stop and exposed through server(). Right-clicks
 * on blocks and entities are collected in one shared HandUses, flushed once at the end of every
 * server tick and cleared when the server stops.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.EmbersQuesting;
import dev.pellatec.embersquesting.command.EqCommands;
import dev.pellatec.embersquesting.fabric.compat.FtbTeamsCompat;
import dev.pellatec.embersquesting.server.BookGifts;
import dev.pellatec.embersquesting.server.BookOpeners;
import dev.pellatec.embersquesting.server.ClickActionRunner;
import dev.pellatec.embersquesting.server.Consequences;
import dev.pellatec.embersquesting.server.KillCredit;
import dev.pellatec.embersquesting.server.Locator;
import dev.pellatec.embersquesting.server.Penalties;
import dev.pellatec.embersquesting.server.QuestEngine;
import dev.pellatec.embersquesting.server.RewardEngine;
import dev.pellatec.embersquesting.server.ServerQuests;
import dev.pellatec.embersquesting.server.Starts;
import dev.pellatec.embersquesting.server.SyncFlush;
import dev.pellatec.embersquesting.server.TaskEvents;
import dev.pellatec.embersquesting.server.TaskRunner;
import dev.pellatec.embersquesting.server.TeamProviders;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Only onInitialize is an instance method; all state lives in static fields, so one copy is shared
 * by every caller in the process.
 */
public class EmbersQuestingFabric implements ModInitializer {

    /**
     * Per-player persisted quest state, saved with the player and copied to the
     * new entity on death.
     */
    public static final AttachmentType<CompoundTag> PERSISTED =
            AttachmentRegistry.create(
                    Identifier.fromNamespaceAndPath("embersquesting", "persisted"),
                    builder -> builder
                            .persistent(CompoundTag.CODEC)
                            .copyOnDeath()
                            .initializer(CompoundTag::new));

    // Collects use interactions per player, target and tick; flushed every server tick.
    private static final HandUses USES = new HandUses();

    /**
     * Assigned in SERVER_STARTING and reset in SERVER_STOPPED, so it is null before the first
     * start and after each stop.
     */
    @Nullable
    private static MinecraftServer server;

    /** The running server, or null when none is running. */
    public static @Nullable MinecraftServer server() {
        return server;
    }

    @Override
    public void onInitialize() {
        EmbersQuesting.init();
        // The compat install runs only when the ftbteams mod is loaded, and it runs before the
        // provider is logged, so the log line shows the provider in effect after that step.
        if (FabricLoader.getInstance().isModLoaded("ftbteams")) {
            FtbTeamsCompat.install();
        }
        // Log which team provider is active this run.
        Constants.LOGGER.info("Team provider: {}", TeamProviders.current().name());
        FabricNetwork.register();
        FabricItems.register();
        FabricBlocks.register();

        // Sync every recipe serializer to clients, including ones registered later.
        RegistryEntryAddedCallback.allEntries(
                BuiltInRegistries.RECIPE_SERIALIZER,
                entry -> RecipeSynchronization.synchronizeRecipeSerializer(entry.value()));

        // Register the mod's commands.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, selection) ->
                EqCommands.register(dispatcher));
        // The server is captured at SERVER_STARTING, which fires before SERVER_STARTED, so it is
        // already set when the initial quest load runs.
        ServerLifecycleEvents.SERVER_STARTING.register(started -> server = started);
        // Initial quest load once the server has started.
        ServerLifecycleEvents.SERVER_STARTED.register(started ->
                ServerQuests.reload(started, started.getResourceManager()));
        // A failed data pack reload does nothing here, so the quest set loaded earlier stays in
        // use.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((s, rm, success) -> {
            if (success) {
                ServerQuests.load(s, rm);
                ServerQuests.check(s);
                // Re-warn online players against the reloaded quest set.
                s.getPlayerList().getPlayers().forEach(ServerQuests::warn);
            }
        });
        // The event's own server argument hides the static field inside this lambda. Quest data is
        // synced before warnings are sent, and penalties, consequences, rewards and book gifts are
        // handled after that.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            ServerQuests.sync(player);
            ServerQuests.warn(player);
            Penalties.reapply(player);
            Consequences.loggedIn(player);
            RewardEngine.loggedIn(player);
            BookGifts.loggedIn(player);
        });
        // Reapply per-player state to the respawned entity.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // The alive flag is not checked, so these run on every respawn, including a return
            // from the End, where Fabric reports alive as true.
            Penalties.reapply(newPlayer);
            Consequences.respawned(newPlayer);
            BookGifts.respawned(newPlayer);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only the in-memory state held for this UUID is dropped; the PERSISTED attachment
            // stays on the player and is saved with them.
            ServerQuests.forget(handler.getPlayer().getUUID());
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                TaskEvents.observe(player);
                // The timer uses each player's own tickCount, so once-per-20-ticks work is spread
                // across players: a player at tickCount 40 is ticked, one at 41 is not.
                if (player.tickCount % 20 == 0) TaskEvents.tick(player);
            }
            // The flush runs after every online player has been observed this tick, followed in
            // fixed order by sync, locator, click-action and start processing.
            USES.flush();
            SyncFlush.tick(server);
            Locator.tick(server);
            ClickActionRunner.tick(server);
            Starts.tick(server);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            KillCredit.Credit credit = KillCredit.resolve(source);
            // resolve can return null when no player gets credit, and in that case no kill is
            // recorded.
            if (credit != null) {
                TaskEvents.kill(credit.player(), entity, credit.indirect());
            }
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, base, orig,
                blocked) -> {
            if (entity instanceof ServerPlayer player) {
                // By the Fabric callback signature, the fourth argument is the damage actually
                // taken after reductions, and that is the value forwarded here; the blocked flag
                // is ignored.
                QuestEngine.damaged(player, orig);
            }
        });
        // Report the dimension the player left after a level change.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register(
                (player, origin, destination) ->
                        QuestEngine.changedDimension(player, origin.dimension()));
        // Fabric stops at the first result that is not PASS, so a book click that returns SUCCESS
        // here stops the listener registered below from also recording it as a use. This is why
        // the book-opener listeners must be registered before the use listeners.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                hand == InteractionHand.MAIN_HAND
                        && BookOpeners.click(player, b -> BookOpeners.entity(b,
                                player, entity))
                        ? InteractionResult.SUCCESS : InteractionResult.PASS);
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                hand == InteractionHand.MAIN_HAND
                        && BookOpeners.click(player, b -> BookOpeners.block(b,
                                player, level.getBlockState(hit.getBlockPos())))
                        ? InteractionResult.SUCCESS : InteractionResult.PASS);
        // The instanceof check skips client-side calls. The interaction is recorded once for each
        // hand event, and HandUses groups the records by player, target and server tick. The
        // result is always PASS, so vanilla handling still runs.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer sp) {
                USES.use(sp.getUUID(), entity.getId(), sp.level().getServer().getTickCount(),
                        player.getItemInHand(hand), stack -> TaskRunner.useEntity(sp, entity, stack));
            }
            return InteractionResult.PASS;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer sp) {
                // The block state is read at click time and captured, so the task sees the block
                // as it was even if the interaction changes it before the flush.
                BlockState state = level.getBlockState(hit.getBlockPos());
                // The key uses an immutable copy of the position so that it stays stable while it
                // is stored until the flush.
                USES.use(sp.getUUID(), hit.getBlockPos().immutable(),
                        sp.level().getServer().getTickCount(),
                        player.getItemInHand(hand),
                        stack -> TaskRunner.useBlock(sp, hit.getBlockPos(), state, stack));
            }
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp) {
                // This AFTER callback fires once the block is gone, so state is the block as it
                // was before breaking. The cast assumes the break happened on a server level.
                TaskEvents.breakBlock(sp, (ServerLevel) level, pos, state);
            }
        });
        // Drop per-server state so the next world starts clean.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Pending uses and quest state are cleared before the server reference is dropped, so
            // nothing carries over into the next server started in the same process.
            USES.clear();
            ServerQuests.clear();
            server = null;
        });
    }
}
