/*
 * Sets up the mod's client side on Fabric at startup, mostly by pointing static function fields on
 * shared classes at client state and hooking Fabric events into the client classes. Key presses
 * and per-tick updates go through one end-of-tick handler. Resource reloads rebuild the style,
 * world and palette data, and a disconnect clears the per-server state. Several hooks answer only
 * on the client thread and return empty results from any other thread. A recipe viewer is chosen
 * from the first supported mod found, while every supported map mod that is present gets its own
 * waypoint provider. `importPack` separately hands the import folder to a caller as a resource
 * pack.
 */
package dev.pellatec.embersquesting.fabric;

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
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.compat.ftbchunks.FtbChunksWaypoints;
import dev.pellatec.embersquesting.compat.emi.EmiRecipes;
import dev.pellatec.embersquesting.compat.emi.EmiViewer;
import dev.pellatec.embersquesting.compat.jei.JeiRecipes;
import dev.pellatec.embersquesting.compat.jei.JeiViewer;
import dev.pellatec.embersquesting.compat.journeymap.JourneyMapWaypoints;
import dev.pellatec.embersquesting.compat.rei.ReiRecipes;
import dev.pellatec.embersquesting.compat.rei.ReiViewer;
import dev.pellatec.embersquesting.compat.xaero.XaeroWaypoints;
import dev.pellatec.embersquesting.data.QuestValidator;
import dev.pellatec.embersquesting.fabric.client.BookItemRenderer;
import dev.pellatec.embersquesting.fabric.client.ClientCommands;
import dev.pellatec.embersquesting.fabric.compat.FtbSidebarRect;
import dev.pellatec.embersquesting.fabric.mixin.client.ItemTintSourcesAccessor;
import dev.pellatec.embersquesting.fabric.mixin.client.SpecialModelRenderersAccessor;
import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.BookOpeners;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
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
import net.minecraft.world.item.crafting.RecipeMap;

/**
 * Fabric entry point for the client.
 *
 * <p>A {@code ClientModInitializer}. It registers the HUD, the keys, the reload listener that
 * drops the client caches, the tick handlers, the screen and tooltip hooks, the client commands,
 * the recipe viewer bridges, and the waypoint providers for the map mods that are present.
 */
public class EmbersQuestingFabricClient implements ClientModInitializer {

    /** Wires up the HUD, the keybinds, the reload listeners, the networking, and the mod compatibility. */
    @Override
    public void onInitializeClient() {
        FabricNetwork.registerClient();

        // Both elements are appended with addLast in this order, so the quest HUD is drawn after
        // the build guide.
        HudElementRegistry.addLast(BuildGuide.HUD, BuildGuide::hud);
        HudElementRegistry.addLast(QuestHud.ID, QuestHud.INSTANCE::render);

        KeyMapping.Category.register(EqKeys.CATEGORY.id());
        KeyMappingHelper.registerKeyMapping(EqKeys.OPEN);
        KeyMappingHelper.registerKeyMapping(EqKeys.TRACKER);
        KeyMappingHelper.registerKeyMapping(EqKeys.DEBUG);
        KeyMappingHelper.registerKeyMapping(EqKeys.EDIT);
        // These six build guide keys are read with tapped in the tick handler, not drained with
        // consumeClick like the open, tracker and debug keys.
        for (KeyMapping key : List.of(EqKeys.LAYER_UP, EqKeys.LAYER_DOWN,
                EqKeys.PREVIEW_LEFT, EqKeys.PREVIEW_RIGHT, EqKeys.PREVIEW_MISSING, EqKeys.ROTATE_PREVIEW))
            KeyMappingHelper.registerKeyMapping(key);

        // Book keys are read from the config directory once, at startup, and each returned mapping
        // is registered like the fixed ones above.
        BookKeys.load(PlatformHelper.getInstance().getConfigDir()).forEach(KeyMappingHelper::registerKeyMapping);

        // the quest validator checks worlds against the client's world definitions
        QuestValidator.worlds = WorldDefs::listed;
        // Both fields are method references, so each validation reads whatever WorldDefs holds at
        // that moment, which the reload listener below replaces on every resource reload.
        QuestValidator.worldProblems = WorldDefs::problems;

        // client caches, styles, worlds and palettes reload with the resource packs
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Identifier.fromNamespaceAndPath("embersquesting", "assets"),
                (ResourceManagerReloadListener) manager -> {
                    // Runs on every client resource reload in this order: cached pickers, images
                    // and icons are dropped first, then styles, worlds and palettes are rebuilt
                    // from the new manager. WorldView forgets its state only after WorldDefs has
                    // reloaded, and ScreenTools takes its baseline only after ScreenStarts has
                    // registered.
                    ResourcePicker.invalidate();
                    Images.invalidate();
                    IconTextures.invalidate();
                    QuestStyles.reload(manager);
                    WorldDefs.reload(manager);
                    WorldView.forget();
                    ThemePalettes.reload(manager);
                    ScreenStarts.register(manager);
                    ScreenTools.baseline();
                });

        PictureInPictureRendererRegistry.register(context -> new SpinRenderer(context.bufferSource()));
        // Through the accessor mixins, BookItemRenderer.ID goes into both the vanilla tint source
        // map and the special model renderer map. An item model naming that id therefore decodes
        // its tint with the Cover codec and its renderer with the Unbaked codec.
        ItemTintSourcesAccessor.eq$idMapper().put(BookItemRenderer.ID, BookItemRenderer.Cover.CODEC);
        SpecialModelRenderersAccessor.eq$idMapper().put(BookItemRenderer.ID, BookItemRenderer.Unbaked.CODEC);

        // Each while loop drains every queued press in the tick, so none carry over. A press of
        // the open key while any screen is showing is consumed and dropped rather than opening the
        // quest screen.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            while (EqKeys.OPEN.consumeClick())
                if (minecraft.gui.screen() == null)
                    QuestScreen.open();

            while (EqKeys.TRACKER.consumeClick())
                EqKeys.toggleTracker();

            while (EqKeys.DEBUG.consumeClick())
                EqKeys.toggleDebug();

            // The first argument of press steps the layer and the second steps the preview. For
            // example, layer down passes (-1, 0) and preview right passes (0, 1).
            if (EqKeys.tapped(EqKeys.LAYER_UP)) BuildGuide.press(1, 0);
            if (EqKeys.tapped(EqKeys.LAYER_DOWN)) BuildGuide.press(-1, 0);
            if (EqKeys.tapped(EqKeys.PREVIEW_LEFT)) BuildGuide.press(0, -1);
            if (EqKeys.tapped(EqKeys.PREVIEW_RIGHT)) BuildGuide.press(0, 1);
            if (EqKeys.tapped(EqKeys.PREVIEW_MISSING)) BuildGuide.reveal();
            if (EqKeys.tapped(EqKeys.ROTATE_PREVIEW)) BuildGuide.rotate();
            // These updates run on every tick, after the keys, whether or not a screen is open.
            BookKeys.tick();
            QuestWindow.tick();
            ScreenTools.tick();
            NotifyQueue.tick();
            BuildGuide.tick();
            SceneGrab.tick();
            EntityClock.tick();
            Fireworks.tick();
        });

        // Drawn after translucent terrain from the frame's camera state; SceneGrab receives only
        // the camera position.
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(context -> {
            BuildGuide.render(context.levelState().cameraRenderState);
            SceneGrab.render(context.levelState().cameraRenderState.pos);
        });

        // Called after each screen is initialised. The instanceof test both restricts the entries
        // to container screens and supplies the typed container that the widgets are built from.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            // supported container screens get the quest inventory entries
            if (InventoryEntries.supports(screen) && screen instanceof AbstractContainerScreen<?> container)
                Screens.getWidgets(screen).addAll(InventoryEntries.widgets(container));

            ScreenEvents.afterExtract(screen).register((rendered, graphics, mouseX, mouseY, delta) -> {
                DebugHud.render(rendered, graphics);
                QuestHud.INSTANCE.overlay(rendered, graphics, delta);
            });

            // the debug key toggles the overlay on our screens unless a field is being typed in;
            // the open key, without Ctrl or Alt, goes to the quest items first
            ScreenKeyboardEvents.allowKeyPress(screen).register((pressed, event) -> {
                // Returning false keeps the key from the screen. The debug key toggles the overlay
                // only on screens DebugHud.ours accepts, and only while no text field is being
                // typed in.
                if (EqKeys.DEBUG.matches(event) && DebugHud.ours(pressed) && !DebugHud.typing(pressed)) {
                    EqKeys.toggleDebug();
                    return false;
                }

                // True lets the key through. It is withheld only when the key is the open key,
                // neither Ctrl nor Alt is held, and QuestItems.keyPressed reports it handled. For
                // example, Ctrl plus the open key always reaches the screen untouched.
                return !EqKeys.OPEN.matches(event) || event.hasControlDown() || event.hasAltDown()
                        || !QuestItems.keyPressed(pressed);
            });
        });

        // Quest lines are added only while a player exists; with no player the tooltip is left as
        // it is.
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            if (Minecraft.getInstance().player != null)
                QuestItems.tooltip(stack, lines);
        });

        // Each recipe sync builds a fresh RecipeMap from the synced recipes and hands it to
        // RecipeView.
        ClientRecipeSynchronizedEvent.EVENT.register((minecraft, recipes) ->
                RecipeView.recipes(RecipeMap.create(recipes.recipes())));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registries) -> ClientCommands.register(dispatcher));

        // Clears the per-server client state so that the next connection starts empty.
        // IconTextures is dropped here as well as on resource reload.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, minecraft) -> {
            QuestWindow.shut();
            ClientQuests.clear();
            IconTextures.invalidate();
            QuestScreen.forget();
            ScreenTools.forget();
            BuildGuide.forget();
            MediaSession.clear();
        });

        // book titles and contents come from the synced quests, and only on the client thread
        QuestBookItem.titles = book -> Minecraft.getInstance().isSameThread()
                ? Optional.ofNullable(ClientQuests.book().books().get(book)).map(BookTabs::title)
                : Optional.empty();
        // Each call reads ClientQuests.book() again, so it sees the latest sync. An unknown book
        // id makes get return null, which becomes an empty Optional.
        QuestBookItem.books = book -> Minecraft.getInstance().isSameThread()
                ? Optional.ofNullable(ClientQuests.book().books().get(book))
                : Optional.empty();

        // Shared item and server classes reach the client's quest book and scene selection only
        // through these function fields.
        BookOpeners.clientBook = ClientQuests::book;
        SceneWandItem.clientCorner = SceneGrab::wand;
        SceneWandItem.clientClear = SceneGrab::clear;

        BlockEntityRenderers.register(FabricBlocks.SCREEN_ENTITY, QuestScreenRenderer::new);

        LinkPicker.install();
        QuestStyles.notice = ScreenTools::notice;
        Description.detectEta();

        // the inventory entries take the FTB sidebar's area into account
        InventoryEntries.sidebar = FtbSidebarRect::get;

        // Each step may come up empty: no connection, no advancement with that id, or an
        // advancement without display info. Any of these gives an empty Optional instead of a
        // title.
        Names.advancementTitles = id -> Optional.ofNullable(Minecraft.getInstance().getConnection())
                .map(connection -> connection.getAdvancements().get(id))
                .flatMap(holder -> holder.value().display())
                .map(DisplayInfo::getTitle);

        // Off the client thread, both fields return an empty list instead of consulting Refs.
        ItemMatch.variants = item -> Minecraft.getInstance().isSameThread() ? Refs.variants(item) : List.of();
        ItemMatch.catalog = item -> Minecraft.getInstance().isSameThread() ? Refs.catalog(item) : List.of();

        // JEI is preferred, then REI, then EMI.
        if (FabricLoader.getInstance().isModLoaded("jei")) {
            // The lookup and the views always come from the same mod. If none of the three is
            // loaded, neither setter is called.
            RecipeLookup.set(new JeiViewer());
            RecipeViews.set(new JeiRecipes());
        } else if (FabricLoader.getInstance().isModLoaded("roughlyenoughitems")) {
            RecipeLookup.set(new ReiViewer());
            RecipeViews.set(new ReiRecipes());
        } else if (FabricLoader.getInstance().isModLoaded("emi")) {
            RecipeLookup.set(new EmiViewer());
            RecipeViews.set(new EmiRecipes());
        }

        // Each map mod is checked on its own, so with JourneyMap and FTB Chunks both loaded, both
        // providers are registered.
        if (FabricLoader.getInstance().isModLoaded("journeymap"))
            Waypoints.register(new JourneyMapWaypoints());

        if (FabricLoader.getInstance().isModLoaded("ftbchunks"))
            Waypoints.register(new FtbChunksWaypoints());

        // Either Xaero minimap id registers the same provider, and it registers only once.
        if (FabricLoader.getInstance().isModLoaded("xaerominimap")
                || FabricLoader.getInstance().isModLoaded("xaerominimapfair"))
            Waypoints.register(new XaeroWaypoints());
    }

    /**
     * Offers the import pack folder to the consumer as a required, built-in client resource pack
     * placed at the top. Nothing is offered if the folder cannot be created or its metadata
     * cannot be read.
     */
    public static void importPack(Consumer<Pack> consumer) {
        Path root;
        try {
            // The folder is created if missing. On failure a warning is logged and the consumer is
            // never called.
            root = PackFolder.ensure(PackFolder.root());
        } catch (IOException exception) {
            Constants.LOGGER.warn("Could not create the import pack at {}: {}",
                    PackFolder.root(), exception.getMessage());
            return;
        }

        // The pack is listed under the id embersquesting/pack as a built-in source, with no
        // known-pack info.
        PackLocationInfo info = new PackLocationInfo("embersquesting/pack",
                Component.translatable("embersquesting.pack.imported"), PackSource.BUILT_IN, Optional.empty());
        PathPackResources.PathResourcesSupplier resources = new PathPackResources.PathResourcesSupplier(root);
        // The folder's metadata is read against the running game's client resource pack version.
        Pack.Metadata meta = Pack.readPackMetadata(info, resources,
                SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES),
                PackType.CLIENT_RESOURCES);

        // an unreadable metadata file leaves the pack out
        if (meta == null) return;

        // The metadata is rebuilt with compatibility forced to COMPATIBLE, so the pack is never
        // flagged for the version it declares. The selection config makes it required, places it
        // at the top, and leaves its position movable.
        consumer.accept(new Pack(info, resources, new Pack.Metadata(meta.description(),
                PackCompatibility.COMPATIBLE, meta.requestedFeatures(), meta.overlays()),
                new PackSelectionConfig(true, Pack.Position.TOP, false)));
    }
}
