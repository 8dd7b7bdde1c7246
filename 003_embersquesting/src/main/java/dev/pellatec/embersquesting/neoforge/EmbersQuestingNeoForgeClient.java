/*
 * Sets up the client side of the quest mod when the client loads it. The constructor adds
 * registration listeners to the mod bus for HUD layers, key mappings, the resource reload
 * listener, renderers and the import pack finder. It adds runtime listeners to the game bus for
 * ticks, frames, level rendering, input, screens, tooltips, recipes, commands and logout. It then
 * fills static function fields in common classes (quest books, item matching, advancement titles,
 * scene wand) so that code can reach client data without depending on client classes. Last, it
 * picks recipe viewer, world and waypoint integrations from the mod ids that are loaded.
 */
package dev.pellatec.embersquesting.neoforge;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.BookKeys;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.Fireworks;
import dev.pellatec.embersquesting.client.NotifyQueue;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.Waypoints;
import dev.pellatec.embersquesting.client.block.QuestScreenRenderer;
import dev.pellatec.embersquesting.client.content.EntityClock;
import dev.pellatec.embersquesting.client.content.RecipeView;
import dev.pellatec.embersquesting.client.editor.Refs;
import dev.pellatec.embersquesting.client.editor.ResourcePicker;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.inventory.InventoryEntries;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.client.tools.ScreenStarts;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.BookTabs;
import dev.pellatec.embersquesting.client.ui.DebugHud;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.IconTextures;
import dev.pellatec.embersquesting.client.ui.LinkPicker;
import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;
import dev.pellatec.embersquesting.client.ui.SpinRenderer;
import dev.pellatec.embersquesting.client.world.Ae2Base;
import dev.pellatec.embersquesting.client.world.CreateWorkshop;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldHooks;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.command.EqClientCommands;
import dev.pellatec.embersquesting.compat.emi.EmiRecipes;
import dev.pellatec.embersquesting.compat.emi.EmiViewer;
import dev.pellatec.embersquesting.compat.jei.JeiRecipes;
import dev.pellatec.embersquesting.compat.jei.JeiViewer;
import dev.pellatec.embersquesting.compat.journeymap.JourneyMapWaypoints;
import dev.pellatec.embersquesting.compat.rei.ReiRecipes;
import dev.pellatec.embersquesting.compat.rei.ReiViewer;
import dev.pellatec.embersquesting.compat.xaero.XaeroWaypoints;
import dev.pellatec.embersquesting.data.QuestValidator;
import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.neoforge.client.BookItemRenderer;
import dev.pellatec.embersquesting.neoforge.compat.FtbSidebarRect;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.BookOpeners;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * NeoForge client bootstrap: registers the HUD layers, keys, client reload listeners,
 * renderers and client events, and wires the client-side hooks of the common code.
 */
@Mod(value = "embersquesting", dist = Dist.CLIENT)
public class EmbersQuestingNeoForgeClient {

    /**
     * The mod bus passed in only receives this mod's registration events, while per-tick and
     * per-screen behaviour is attached to the global NeoForge.EVENT_BUS further down.
     */
    public EmbersQuestingNeoForgeClient(IEventBus modBus) {
        // QuestHud is registered above every other layer, and the build guide HUD is placed
        // directly beneath it, so the quest HUD draws over the guide.
        modBus.addListener((RegisterGuiLayersEvent event) -> {
            event.registerAboveAll(QuestHud.ID, QuestHud.INSTANCE);
            event.registerBelow(QuestHud.ID, BuildGuide.HUD, BuildGuide::hud);
        });
        // The category is registered before any mapping that belongs to it; extra mappings loaded
        // by BookKeys from the config directory are added after the fixed ones.
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.registerCategory(EqKeys.CATEGORY);
            event.register(EqKeys.OPEN);
            event.register(EqKeys.TRACKER);
            event.register(EqKeys.DEBUG);
            // A GUI conflict context means the edit key only clashes with other bindings that are
            // active while a screen is open.
            EqKeys.EDIT.setKeyConflictContext(KeyConflictContext.GUI);
            event.register(EqKeys.EDIT);
            for (KeyMapping key : List.of(EqKeys.LAYER_UP, EqKeys.LAYER_DOWN,
                    EqKeys.PREVIEW_LEFT, EqKeys.PREVIEW_RIGHT, EqKeys.PREVIEW_MISSING,
                    EqKeys.ROTATE_PREVIEW)) {
                // The layer and preview keys act in the world, so they only conflict with other
                // in-game bindings and can share keys with GUI-only bindings.
                key.setKeyConflictContext(KeyConflictContext.IN_GAME);
                event.register(key);
            }
            BookKeys.load(PlatformHelper.getInstance().getConfigDir()).forEach(event::register);
        });
        // The validator reads world definitions through these hooks, and those definitions are
        // refreshed by WorldDefs.reload in the reload listener below.
        QuestValidator.worlds = WorldDefs::listed;
        QuestValidator.worldProblems = WorldDefs::problems;
        // Runs on every client resource reload: cached pickers, images and icon textures are
        // dropped, then styles, world definitions and palettes are reread from the new manager.
        // WorldView.forget follows WorldDefs.reload, and ScreenTools.baseline runs after
        // ScreenStarts.register has seen the same manager.
        modBus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.fromNamespaceAndPath("embersquesting", "assets"),
                (ResourceManagerReloadListener) manager -> {
                    ResourcePicker.invalidate();
                    Images.invalidate();
                    IconTextures.invalidate();
                    QuestStyles.reload(manager);
                    WorldDefs.reload(manager);
                    WorldView.forget();
                    ThemePalettes.reload(manager);
                    ScreenStarts.register(manager);
                    ScreenTools.baseline();
                }));
        // Gives SpinRenderer a picture-in-picture renderer, keyed by its State class.
        modBus.addListener((RegisterPictureInPictureRenderersEvent event) ->
                event.register(SpinRenderer.State.class, SpinRenderer::new));
        modBus.addListener(EmbersQuestingNeoForgeClient::onAddPackFinders);
        // The same BookItemRenderer.ID is used for both the tint source codec and the special
        // model renderer codec.
        modBus.addListener((RegisterColorHandlersEvent.ItemTintSources event) ->
                event.register(BookItemRenderer.ID, BookItemRenderer.Cover.CODEC));
        modBus.addListener((RegisterSpecialModelRendererEvent event) ->
                event.register(BookItemRenderer.ID, BookItemRenderer.Unbaked.CODEC));
        // The block entity type is a deferred holder; get() is only called here, inside the event,
        // after registration has filled it in.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(
                        NeoForgeBlocks.SCREEN_ENTITY.get(), QuestScreenRenderer::new));
        LinkPicker.install();
        // Each consumeClick loop drains every press queued since the last tick, so no press
        // carries over to a later tick. A queued open press only opens the quest screen while no
        // screen is showing.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            while (EqKeys.OPEN.consumeClick()) {
                if (Minecraft.getInstance().gui.screen() == null) QuestScreen.open();
            }
            while (EqKeys.TRACKER.consumeClick()) EqKeys.toggleTracker();
            while (EqKeys.DEBUG.consumeClick()) EqKeys.toggleDebug();
            // LAYER_UP sends (1, 0) and LAYER_DOWN (-1, 0), while the preview keys send (0, -1)
            // and (0, 1), so the first argument carries the layer step and the second the preview
            // step.
            if (EqKeys.tapped(EqKeys.LAYER_UP)) BuildGuide.press(1, 0);
            if (EqKeys.tapped(EqKeys.LAYER_DOWN)) BuildGuide.press(-1, 0);
            if (EqKeys.tapped(EqKeys.PREVIEW_LEFT)) BuildGuide.press(0, -1);
            if (EqKeys.tapped(EqKeys.PREVIEW_RIGHT)) BuildGuide.press(0, 1);
            if (EqKeys.tapped(EqKeys.PREVIEW_MISSING)) BuildGuide.reveal();
            if (EqKeys.tapped(EqKeys.ROTATE_PREVIEW)) BuildGuide.rotate();
            // These per-system updates run on every client tick, after the key handling above in
            // the same tick.
            BookKeys.tick();
            QuestWindow.tick();
            ScreenTools.tick();
            NotifyQueue.tick();
            BuildGuide.tick();
            SceneGrab.tick();
            EntityClock.tick();
            Fireworks.tick();
        });
        // MediaSession advances once per rendered frame rather than once per 20-per-second client
        // tick.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre event) -> MediaSession.tick());
        // Both world overlays draw after the level has rendered, from the camera state of that
        // frame; SceneGrab only needs the camera position.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel event) -> {
            BuildGuide.render(event.getLevelRenderState().cameraRenderState);
            SceneGrab.render(event.getLevelRenderState().cameraRenderState.pos);
        });
        // When BuildGuide.use claims a use-item press, the event is cancelled and the arm swing
        // suppressed, so the vanilla item use does not also happen.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            if (event.isUseItem() && BuildGuide.use(event.getHand())) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        });
        // Each boss bar's y position and spacing step are passed to BuildGuide.
        NeoForge.EVENT_BUS.addListener((CustomizeGuiOverlayEvent.BossEventProgress event) ->
                BuildGuide.boss(event.getY(), event.getIncrement()));
        // Any screen opening, whichever mod opens it, makes QuestWindow give up focus.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> QuestWindow.yieldFocus());
        // The instanceof check both filters the screen and gives the container-screen type that
        // InventoryEntries.widgets takes; each returned widget becomes a listener of the screen.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post event) -> {
            if (InventoryEntries.supports(event.getScreen())
                    && event.getScreen() instanceof AbstractContainerScreen<?> screen) {
                InventoryEntries.widgets(screen).forEach(event::addListener);
            }
        });
        // Runs after the screen has drawn itself, so the debug HUD and quest overlay appear on top
        // of the screen contents.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) -> {
            DebugHud.render(event.getScreen(), event.getGuiGraphics());
            QuestHud.INSTANCE.overlay(
                    event.getScreen(), event.getGuiGraphics(), event.getPartialTick());
        });
        // Inside one of this mod's screens, and while no text is being typed, the debug key
        // toggles the debug HUD and is cancelled. The return skips the open-key check below for
        // that same press.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.KeyPressed.Pre event) -> {
            if (EqKeys.DEBUG.isActiveAndMatches(InputConstants.getKey(event.getKeyEvent()))
                    && DebugHud.ours(event.getScreen())
                    && !DebugHud.typing(event.getScreen())) {
                EqKeys.toggleDebug();
                event.setCanceled(true);
                return;
            }
            // Control or Alt held only counts when the binding itself uses that modifier.
            KeyModifier needed = EqKeys.OPEN.getKeyModifier();
            // If OPEN is bound to K with no modifier, then Ctrl+K gives needed NONE with Control
            // held, so the press is ignored. If OPEN is bound to Ctrl+K, needed is CONTROL and the
            // same press passes on to QuestItems.keyPressed. The event is cancelled only when
            // QuestItems reports that it handled the key.
            if (EqKeys.OPEN.isActiveAndMatches(InputConstants.getKey(event.getKeyEvent()))
                    && (needed == KeyModifier.CONTROL || !event.getKeyEvent().hasControlDown())
                    && (needed == KeyModifier.ALT || !event.getKeyEvent().hasAltDown())
                    && QuestItems.keyPressed(event.getScreen())) {
                event.setCanceled(true);
            }
        });
        // Tooltips built without a player entity are left unchanged.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
            if (event.getEntity() != null) {
                QuestItems.tooltip(event.getItemStack(), event.getToolTip());
            }
        });
        // The recipe map sent by the server is handed to RecipeView each time the client receives
        // recipes.
        NeoForge.EVENT_BUS.addListener((RecipesReceivedEvent event) ->
                RecipeView.recipes(event.getRecipeMap()));
        // Client commands are registered on the dispatcher NeoForge provides for client-side
        // commands.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                EqClientCommands.register(event.getDispatcher()));
        // Leaving a world drops all client-side quest state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            QuestWindow.shut();
            ClientQuests.clear();
            IconTextures.invalidate();
            QuestScreen.forget();
            ScreenTools.forget();
            BuildGuide.forget();
            MediaSession.clear();
        });
        // Only the client thread reads the client quest book; other threads get nothing.
        QuestBookItem.titles = id -> Minecraft.getInstance().isSameThread()
                ? Optional.ofNullable(ClientQuests.book().books().get(id))
                        .map(BookTabs::title)
                : Optional.empty();
        // Returns the raw book for an id, or empty when the client book holds no entry for it.
        QuestBookItem.books = id -> Minecraft.getInstance().isSameThread()
                ? Optional.ofNullable(ClientQuests.book().books().get(id))
                : Optional.empty();
        // Server-side book opening code reaches the client quest book through this supplier.
        BookOpeners.clientBook = ClientQuests::book;
        // The scene wand's client behaviour (setting a corner and clearing) is delegated to
        // SceneGrab.
        SceneWandItem.clientCorner = SceneGrab::wand;
        SceneWandItem.clientClear = SceneGrab::clear;
        // Style notices are shown through ScreenTools.
        QuestStyles.notice = ScreenTools::notice;
        Description.detectEta();
        // InventoryEntries asks FtbSidebarRect for the sidebar rectangle when laying out its
        // widgets.
        InventoryEntries.sidebar = FtbSidebarRect::get;
        // Advancement titles come from the connection's synced advancement map.
        Names.advancementTitles = id -> Optional.ofNullable(
                        Minecraft.getInstance().getConnection())
                .map(connection -> connection.getAdvancements().get(id))
                .flatMap(holder -> holder.value().display())
                .map(DisplayInfo::getTitle);
        // Off the client thread these answer with an empty list.
        ItemMatch.variants = item -> Minecraft.getInstance().isSameThread()
                ? Refs.variants(item) : List.of();
        // Catalog lookups go through Refs on the client thread and give an empty list on any other
        // thread.
        ItemMatch.catalog = filter -> Minecraft.getInstance().isSameThread()
                ? Refs.catalog(filter) : List.of();
        // JEI is preferred, then REI, then EMI. If none is loaded, no recipe viewer is set.
        if (ModList.get().isLoaded("jei")) {
            // Each branch sets RecipeLookup and RecipeViews from the same mod, so recipe lookups
            // and embedded recipe views never come from two different viewers.
            RecipeLookup.set(new JeiViewer());
            RecipeViews.set(new JeiRecipes());
        } else if (ModList.get().isLoaded("roughlyenoughitems")) {
            RecipeLookup.set(new ReiViewer());
            RecipeViews.set(new ReiRecipes());
        } else if (ModList.get().isLoaded("emi")) {
            RecipeLookup.set(new EmiViewer());
            RecipeViews.set(new EmiRecipes());
        }
        if (ModList.get().isLoaded("ae2")) {
            // The AE2 world hooks are registered under the mod id "ae2".
            WorldHooks.register("ae2", new Ae2Base());
        }
        if (ModList.get().isLoaded("create")) {
            // CreateWorkshop keeps its parts static, so the hooks hand each call on to it.
            WorldHooks.register("create", new WorldHooks.Mod() {
                // Each override below forwards to the static method of the same name on
                // CreateWorkshop.
                @Override
                public void power(Level level, Collection<BlockPos> placed, Set<BlockPos> captured) {
                    CreateWorkshop.power(level, placed);
                }

                @Override
                public boolean usable(Level level, BlockPos pos) {
                    return CreateWorkshop.usable(level, pos);
                }

                @Override
                public boolean use(Level level, BlockPos pos) {
                    return CreateWorkshop.use(level, pos);
                }

                // frame and prune both receive the collection of live levels that the caller
                // passes in.
                @Override
                public void frame(Collection<? extends Level> live) {
                    CreateWorkshop.frame(live);
                }

                @Override
                public void prune(Collection<? extends Level> live) {
                    CreateWorkshop.prune(live);
                }

                @Override
                public void forget() {
                    CreateWorkshop.forget();
                }
            });
        }
        // JourneyMap waypoints are only registered when that mod is present.
        if (ModList.get().isLoaded("journeymap")) {
            Waypoints.register(new JourneyMapWaypoints());
        }
        // Xaero's Minimap ships under two mod ids.
        if (ModList.get().isLoaded("xaerominimap")
                || ModList.get().isLoaded("xaerominimapfair")) {
            // Because the two ids are tested with OR, XaeroWaypoints is registered once even if
            // both mod ids are loaded.
            Waypoints.register(new XaeroWaypoints());
        }
    }

    /**
     * Adds the import pack folder as a required built-in client resource pack at the top of the
     * pack list. Nothing is added if the folder cannot be created or has no readable metadata.
     */
    private static void onAddPackFinders(AddPackFindersEvent event) {
        // Pack finders run for both client resources and server data; returning here keeps the
        // import folder out of data packs.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        final Path root;
        try {
            // PackFolder.ensure prepares the folder and returns the root that the pack reads from;
            // a failure is logged and no pack is added.
            root = PackFolder.ensure(PackFolder.root());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not create the import pack at {}: {}",
                    PackFolder.root(), e.getMessage());
            return;
        }
        // The pack id is "embersquesting/pack", with a translated display name, a built-in source
        // and no known-pack info.
        PackLocationInfo info = new PackLocationInfo(
                "embersquesting/pack",
                Component.translatable("embersquesting.pack.imported"),
                PackSource.BUILT_IN,
                Optional.empty());
        PathPackResources.PathResourcesSupplier resources =
                new PathPackResources.PathResourcesSupplier(root);
        // Metadata is read from the folder against the current client resource pack version of the
        // running game.
        Pack.Metadata meta = Pack.readPackMetadata(
                info, resources,
                SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES),
                PackType.CLIENT_RESOURCES);
        // Null means the folder had no readable pack metadata, so no pack is offered.
        if (meta == null) return;
        // PackSelectionConfig(true, TOP, false) makes the pack required, places it at the top by
        // default and does not fix its position.
        Pack pack = new Pack(
                info, resources,
                // Always marked compatible, whatever format the metadata declares.
                new Pack.Metadata(meta.description(),
                        PackCompatibility.COMPATIBLE,
                        meta.requestedFeatures(), meta.overlays(), meta.isHidden()),
                new PackSelectionConfig(true, Pack.Position.TOP, false));
        // The repository source offers the same Pack object, built once in this call, each time
        // the repository is scanned.
        event.addRepositorySource(consumer -> consumer.accept(pack));
    }
}
