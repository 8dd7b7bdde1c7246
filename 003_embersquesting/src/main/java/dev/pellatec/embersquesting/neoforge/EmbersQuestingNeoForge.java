/*
 * Wires the mod into NeoForge. The constructor runs shared initialisation and the compatibility
 * hooks and registers networking, items and blocks on the mod bus. It then attaches game-bus
 * listeners that forward server events to the quest, task, reward and book services. Quest data is
 * loaded by a reload listener and again on server start, synced and checked when players join, and
 * dropped when they leave or the server stops. Item uses on blocks and entities pass through the
 * static USES tracker, which interaction events fill and each server tick flushes.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.EmbersQuesting;
import dev.pellatec.embersquesting.command.EqCommands;
import dev.pellatec.embersquesting.kubejs.KubeStagesHook;
import dev.pellatec.embersquesting.neoforge.compat.Compats;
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

@Mod("embersquesting")
public class EmbersQuestingNeoForge {
    // Shared tracker for item uses on entities and blocks, flushed every server tick.
    private static final HandUses USES = new HandUses();

    /**
     * NeoForge passes in the mod's own event bus; registry and network setup go on it, while every
     * game event below goes on NeoForge.EVENT_BUS.
     */
    public EmbersQuestingNeoForge(final IEventBus eventBus) {
        // Common initialisation and the compatibility and stage hooks run before any listener is
        // added, and the team provider is logged after they are installed.
        EmbersQuesting.init();
        Compats.install();
        KubeStagesHook.install();
        Constants.LOGGER.info("Team provider: {}", TeamProviders.current().name());

        eventBus.addListener(NeoForgeNetwork::register);
        NeoForgeItems.register(eventBus);
        NeoForgeBlocks.register(eventBus);

        NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent event) -> EqCommands.register(event.getDispatcher()));

        NeoForge.EVENT_BUS.addListener(EmbersQuestingNeoForge::onAddReloadListeners);
        // Loads quests from the running server's resources once it has started, which covers a
        // reload that happened while no server was available.
        NeoForge.EVENT_BUS.addListener((final ServerStartedEvent event) -> ServerQuests.reload(
                event.getServer(),
                event.getServer().getResourceManager()
        ));
        // Listeners at the same priority run in registration order, so a joining player is sent
        // the quest data before the warning and before the stage, penalty, reward and gift hooks
        // further down.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> ServerQuests.sync(
                (ServerPlayer) event.getEntity()
        ));
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> ServerQuests.warn(
                (ServerPlayer) event.getEntity()
        ));
        NeoForge.EVENT_BUS.addListener((final OnDatapackSyncEvent event) -> {
            // Asks for recipes of every registered recipe type to be included in the sync to
            // clients.
            event.sendRecipes(BuiltInRegistries.RECIPE_TYPE);
            // No single player means the sync goes to everyone, as after a reload.
            if (event.getPlayer() == null) {
                // The quest set is checked once for the whole reload, then each online player is
                // warned as on login.
                ServerQuests.check(event.getPlayerList().getServer());
                event.getPlayerList().getPlayers().forEach(ServerQuests::warn);
            }
        });

        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> {
            final ServerPlayer player = (ServerPlayer) event.getEntity();
            KubeStagesHook.login(player);
            Penalties.reapply(player);
            Consequences.loggedIn(player);
            RewardEngine.loggedIn(player);
        });
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) -> BookGifts.loggedIn(
                (ServerPlayer) event.getEntity()
        ));
        // Respawn re-applies penalties as login does, but uses the respawn hooks for consequences
        // and gifts.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerRespawnEvent event) -> {
            final ServerPlayer player = (ServerPlayer) event.getEntity();
            Penalties.reapply(player);
            Consequences.respawned(player);
        });
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerRespawnEvent event) -> BookGifts.respawned(
                (ServerPlayer) event.getEntity()
        ));

        // Runs before other drop listeners.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                (final LivingDropsEvent event) -> {
                    // Only player deaths are handled; the hook gets the event's own drop
                    // collection, so changes it makes affect what is dropped.
                    if (event.getEntity() instanceof final ServerPlayer player) {
                        BookGifts.drops(player, event.getDrops());
                    }
                }
        );
        // Per-player quest state is forgotten by UUID on logout; a rejoin re-sends it through the
        // login sync.
        NeoForge.EVENT_BUS.addListener(
                (final PlayerEvent.PlayerLoggedOutEvent event) -> ServerQuests.forget(event.getEntity().getUUID())
        );

        NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post event) -> {
            // Recorded hand uses are flushed before the other per-tick services run.
            USES.flush();
            SyncFlush.tick(event.getServer());
            Locator.tick(event.getServer());
            ClickActionRunner.tick(event.getServer());
            Starts.tick(event.getServer());
        });

        NeoForge.EVENT_BUS.addListener((final PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof final ServerPlayer player) {
                TaskEvents.observe(player);
                // Polled once a second.
                if (player.tickCount % 20 == 0) {
                    // Observe runs every tick, this call only when tickCount is a multiple of 20,
                    // for example 40 but not 41.
                    TaskEvents.tick(player);
                }
            }
        });

        // Every living death is checked: a dead player notifies the quest engine, and whatever
        // died, kill credit is looked up from the damage source.
        NeoForge.EVENT_BUS.addListener((final LivingDeathEvent event) -> {
            if (event.getEntity() instanceof final ServerPlayer dead) {
                QuestEngine.died(dead);
            }
            final KillCredit.Credit credit = KillCredit.resolve(event.getSource());
            // A null credit means no player is credited and no kill is reported.
            if (credit != null) {
                TaskEvents.kill(credit.player(), event.getEntity(), credit.indirect());
            }
        });
        NeoForge.EVENT_BUS.addListener((final LivingDamageEvent.Post event) -> {
            if (event.getEntity() instanceof final ServerPlayer player) {
                QuestEngine.damaged(player, event.getHealthDamage());
            }
        });
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof final ServerPlayer player) {
                QuestEngine.changedDimension(player, event.getFrom());
            }
        });
        NeoForge.EVENT_BUS.addListener((final AdvancementEvent.AdvancementEarnEvent event) -> {
            if (event.getEntity() instanceof final ServerPlayer player) {
                TaskEvents.advancement(player, event.getAdvancement().id());
            }
        });

        NeoForge.EVENT_BUS.addListener((final PlayerInteractEvent.EntityInteract event) -> {
            // Only the main-hand event can open a book, so the off-hand event fired for the same
            // click does not open it twice.
            if (event.getHand() == InteractionHand.MAIN_HAND && BookOpeners.click(
                    event.getEntity(),
                    book -> BookOpeners.entity(book, event.getEntity(), event.getTarget())
            )) {
                // On a true result the interaction is cancelled with SUCCESS, which stops vanilla
                // handling and keeps the click-recording listener below from seeing it, since that
                // listener does not receive cancelled events.
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((final PlayerInteractEvent.RightClickBlock event) -> {
            if (event.getHand() == InteractionHand.MAIN_HAND && BookOpeners.click(
                    event.getEntity(),
                    book -> BookOpeners.block(book, event.getEntity(), event.getLevel().getBlockState(event.getPos()))
            )) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        });

        // Records the use without cancelling the interaction.
        NeoForge.EVENT_BUS.addListener((final PlayerInteractEvent.EntityInteract event) -> {
            // Both hands are recorded; the tracker gets the player, the entity's numeric id as
            // target, the server tick and the stack, and is handed the task callback instead of it
            // running here.
            if (event.getEntity() instanceof final ServerPlayer player) {
                USES.use(
                        player.getUUID(),
                        event.getTarget().getId(),
                        player.level().getServer().getTickCount(),
                        event.getItemStack(),
                        stack -> TaskRunner.useEntity(player, event.getTarget(), stack)
                );
            }
        });
        NeoForge.EVENT_BUS.addListener((final PlayerInteractEvent.RightClickBlock event) -> {
            if (event.getEntity() instanceof final ServerPlayer player) {
                // The block state is read when the event fires, before the click is handled, and
                // captured for the callback.
                final BlockState state = event.getLevel().getBlockState(event.getPos());
                // An immutable copy of the position is the target key, so later changes to the
                // event's position cannot alter it.
                USES.use(
                        player.getUUID(),
                        event.getPos().immutable(),
                        player.level().getServer().getTickCount(),
                        event.getItemStack(),
                        stack -> TaskRunner.useBlock(player, event.getPos(), state, stack)
                );
            }
        });

        // At LOWEST priority the break is counted after all other listeners, and a break they
        // cancelled is never seen.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (final BreakBlockEvent event) -> {
            if (event.getPlayer() instanceof final ServerPlayer player) {
                TaskEvents.breakBlock(player, (ServerLevel) event.getLevel(), event.getPos(), event.getState());
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (final BlockEvent.EntityPlaceEvent event) -> {
            // A placement counts only when fromItem accepts it for this player and block; the
            // level is cast because a server player's placement happens on a ServerLevel.
            if (event.getEntity() instanceof final ServerPlayer player && TaskEvents.fromItem(
                    player,
                    event.getPlacedBlock()
            )) {
                TaskEvents.placeBlock(player, (ServerLevel) event.getLevel(), event.getPos(), event.getPlacedBlock());
            }
        });

        // Drops per-server state when the server stops.
        NeoForge.EVENT_BUS.addListener(
                (final ServerStoppedEvent event) -> {
                    // USES is static and outlives the server, so it and the ServerQuests state are
                    // cleared before another server can start in the same process.
                    USES.clear();
                    ServerQuests.clear();
                }
        );
    }

    /**
     * The server is read when the reload listener is registered, not when it runs; if it was null
     * then, the listener loads nothing and quests come from the ServerStartedEvent load instead.
     */
    private static void onAddReloadListeners(final AddServerReloadListenersEvent event) {
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        event.addListener(
                Identifier.fromNamespaceAndPath("embersquesting", "quests"),
                (ResourceManagerReloadListener) manager -> {
                    if (server != null) {
                        ServerQuests.load(server, manager);
                    }
                }
        );
    }
}
