/*
 * Wires the quest mod's client side into Fabric at client start-up: networking, HUD layers, key
 * mappings, a client resource reload listener, item render codecs, per-tick key handling,
 * world-render hooks, per-screen hooks, tooltips, recipe sync, client commands and disconnect
 * cleanup. It also assigns client-side lookups to static function fields on shared classes such as
 * QuestValidator, QuestBookItem, BookOpeners, SceneWandItem and ItemMatch, which that shared code
 * then calls. Recipe-viewer and map-mod integrations are picked by which mods are loaded.
 * importPack is separate: it offers a folder-backed client resource pack to a pack consumer.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.Constants;

import java.nio.file.Path;

public class EmbersQuestingFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FabricNetwork.registerClient();
        // addLast puts the build-guide layer after the HUD elements already registered, so it
        // draws over them.
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(dev.pellatec.embersquesting.client.guide.BuildGuide.HUD, dev.pellatec.embersquesting.client.guide.BuildGuide::hud);
        // A single QuestHud is created here and captured by the lambda, so any state it keeps
        // lasts across frames.
        var hud = new dev.pellatec.embersquesting.client.ui.QuestHud();
        net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.addLast(dev.pellatec.embersquesting.client.ui.QuestHud.ID, (graphics, tracker) -> hud.render(graphics, tracker));
        // The category is registered before any of the mappings that belong to it.
        net.minecraft.client.KeyMapping.Category.register(dev.pellatec.embersquesting.client.EqKeys.CATEGORY.id());
        net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(dev.pellatec.embersquesting.client.EqKeys.OPEN);
        net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(dev.pellatec.embersquesting.client.EqKeys.TRACKER);
        net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(dev.pellatec.embersquesting.client.EqKeys.DEBUG);
        net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(dev.pellatec.embersquesting.client.EqKeys.EDIT);
        // These six keys are not drained with consumeClick; the tick handler polls them through
        // EqKeys.tapped instead.
        for (var key : java.util.List.of(dev.pellatec.embersquesting.client.EqKeys.LAYER_UP, dev.pellatec.embersquesting.client.EqKeys.LAYER_DOWN, dev.pellatec.embersquesting.client.EqKeys.PREVIEW_LEFT, dev.pellatec.embersquesting.client.EqKeys.PREVIEW_RIGHT, dev.pellatec.embersquesting.client.EqKeys.PREVIEW_MISSING, dev.pellatec.embersquesting.client.EqKeys.ROTATE_PREVIEW)) net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(key);
        // BookKeys.load builds extra mappings from the config directory and each one is registered
        // here; BookKeys.tick then runs once per client tick.
        dev.pellatec.embersquesting.client.BookKeys.load(dev.pellatec.embersquesting.platform.PlatformHelper.getInstance().getConfigDir()).forEach(net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper::registerKeyMapping);
        // The validator gets the client's world list and problem report as functions, so it reads
        // whatever WorldDefs holds at the moment of validation.
        dev.pellatec.embersquesting.data.QuestValidator.worlds = dev.pellatec.embersquesting.client.world.WorldDefs::listed;
        dev.pellatec.embersquesting.data.QuestValidator.worldProblems = dev.pellatec.embersquesting.client.world.WorldDefs::problems;
        // Runs on every client resource reload: caches are invalidated first, then styles, world
        // definitions and palettes are rebuilt from the new manager.
        net.fabricmc.fabric.api.resource.v1.ResourceLoader.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES).registerReloadListener(net.minecraft.resources.Identifier.fromNamespaceAndPath("embersquesting", "assets"), (net.minecraft.server.packs.resources.ResourceManagerReloadListener) manager -> {
            dev.pellatec.embersquesting.client.editor.ResourcePicker.invalidate();
            dev.pellatec.embersquesting.client.image.Images.invalidate();
            dev.pellatec.embersquesting.client.ui.IconTextures.invalidate();
            dev.pellatec.embersquesting.client.QuestStyles.reload(manager);
            dev.pellatec.embersquesting.client.world.WorldDefs.reload(manager);
            // WorldView is dropped only after WorldDefs has reloaded, so the next view is built
            // from the new definitions.
            dev.pellatec.embersquesting.client.world.WorldView.forget();
            dev.pellatec.embersquesting.client.ThemePalettes.reload(manager);
            dev.pellatec.embersquesting.client.tools.ScreenStarts.register(manager);
            // baseline is taken last, after ScreenStarts has registered entries from this manager.
            dev.pellatec.embersquesting.client.tools.ScreenTools.baseline();
        });
        // Each picture-in-picture context gets a fresh SpinRenderer that draws into that context's
        // buffer source.
        net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry.register(context -> new dev.pellatec.embersquesting.client.ui.SpinRenderer(context.bufferSource()));
        // Both vanilla id mappers get the same BookItemRenderer ID, so item model JSON that names
        // it decodes to a Cover tint source in one place and an Unbaked special model in the
        // other.
        dev.pellatec.embersquesting.fabric.mixin.client.ItemTintSourcesAccessor.eq$idMapper().put(dev.pellatec.embersquesting.fabric.client.BookItemRenderer.ID, dev.pellatec.embersquesting.fabric.client.BookItemRenderer.Cover.CODEC);
        dev.pellatec.embersquesting.fabric.mixin.client.SpecialModelRenderersAccessor.eq$idMapper().put(dev.pellatec.embersquesting.fabric.client.BookItemRenderer.ID, dev.pellatec.embersquesting.fabric.client.BookItemRenderer.Unbaked.CODEC);
        // Runs at the end of every client tick: key handling comes first, then each subsystem's
        // tick.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register((net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.EndTick) client -> {
            // The while loops drain every queued click, so each press in one tick is acted on;
            // OPEN clicks made while a screen is shown are consumed without effect.
            while (dev.pellatec.embersquesting.client.EqKeys.OPEN.consumeClick()) {
                if (client.screen == null) {
                    dev.pellatec.embersquesting.client.ui.QuestScreen.open();
                }
            }
            while (dev.pellatec.embersquesting.client.EqKeys.TRACKER.consumeClick()) {
                dev.pellatec.embersquesting.client.EqKeys.toggleTracker();
            }
            while (dev.pellatec.embersquesting.client.EqKeys.DEBUG.consumeClick()) {
                dev.pellatec.embersquesting.client.EqKeys.toggleDebug();
            }
            // press takes a layer step and a preview step: layer up is (1, 0), layer down (-1, 0),
            // preview left (0, -1), preview right (0, 1).
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.LAYER_UP)) dev.pellatec.embersquesting.client.guide.BuildGuide.press(1, 0);
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.LAYER_DOWN)) dev.pellatec.embersquesting.client.guide.BuildGuide.press(-1, 0);
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.PREVIEW_LEFT)) dev.pellatec.embersquesting.client.guide.BuildGuide.press(0, -1);
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.PREVIEW_RIGHT)) dev.pellatec.embersquesting.client.guide.BuildGuide.press(0, 1);
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.PREVIEW_MISSING)) dev.pellatec.embersquesting.client.guide.BuildGuide.reveal();
            if (dev.pellatec.embersquesting.client.EqKeys.tapped(dev.pellatec.embersquesting.client.EqKeys.ROTATE_PREVIEW)) dev.pellatec.embersquesting.client.guide.BuildGuide.rotate();
            dev.pellatec.embersquesting.client.BookKeys.tick();
            dev.pellatec.embersquesting.client.ui.QuestWindow.tick();
            dev.pellatec.embersquesting.client.tools.ScreenTools.tick();
            dev.pellatec.embersquesting.client.NotifyQueue.tick();
            dev.pellatec.embersquesting.client.guide.BuildGuide.tick();
            dev.pellatec.embersquesting.client.SceneGrab.tick();
            dev.pellatec.embersquesting.client.content.EntityClock.tick();
        });
        // After translucent terrain, the build guide renders from the camera render state and
        // SceneGrab gets only the camera position.
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register((net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.AfterTranslucentTerrain) ctx -> {
            dev.pellatec.embersquesting.client.guide.BuildGuide.render(ctx.levelState().cameraRenderState);
            dev.pellatec.embersquesting.client.SceneGrab.render(ctx.levelState().cameraRenderState.pos);
        });
        // Runs after every screen init, so these listeners are attached per screen instance and go
        // away with it.
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Inventory widgets are added only when InventoryEntries supports the screen and it is
            // a container screen.
            if (dev.pellatec.embersquesting.client.inventory.InventoryEntries.supports(screen) && screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> containerScreen) {
                net.fabricmc.fabric.api.client.screen.v1.Screens.getWidgets(screen).addAll(dev.pellatec.embersquesting.client.inventory.InventoryEntries.widgets(containerScreen));
            }
            net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterExtract(screen).register((rendered, graphics, mouseX, mouseY, delta) -> dev.pellatec.embersquesting.client.ui.DebugHud.render(rendered, graphics));
            // Returning false from this listener stops the key press from reaching the screen.
            net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents.allowKeyPress(screen).register((pressed, event) -> {
                // Debug toggles here only on a DebugHud-owned screen while no text field is being
                // typed into.
                if (dev.pellatec.embersquesting.client.EqKeys.DEBUG.matches(event) && dev.pellatec.embersquesting.client.ui.DebugHud.ours(pressed) && !dev.pellatec.embersquesting.client.ui.DebugHud.typing(pressed)) {
                    dev.pellatec.embersquesting.client.EqKeys.toggleDebug();
                    return false;
                }
                // Every key except a plain OPEN press (no Ctrl, no Alt) passes through; for OPEN,
                // the press is blocked when QuestItems.keyPressed reports it handled.
                if (!dev.pellatec.embersquesting.client.EqKeys.OPEN.matches(event) || event.hasControlDown() || event.hasAltDown()) return true;
                return !dev.pellatec.embersquesting.client.inventory.QuestItems.keyPressed(pressed);
            });
        });
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            // With no player, as in menus, tooltips are left as they are.
            if (net.minecraft.client.Minecraft.getInstance().player != null) dev.pellatec.embersquesting.client.inventory.QuestItems.tooltip(stack, lines);
        });
        // The recipe list the client receives on sync is indexed into a RecipeMap and handed to
        // RecipeView.
        net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent.EVENT.register((client, registry) -> dev.pellatec.embersquesting.client.content.RecipeView.recipes(net.minecraft.world.item.crafting.RecipeMap.create(registry.recipes())));
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT.register((dispatcher, ctx) -> dev.pellatec.embersquesting.fabric.client.ClientCommands.register(dispatcher));
        // On disconnect, the window, quest data, icon textures, screen state, tools, build guide
        // and media session are all cleared, so none of it carries over into the next connection.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            dev.pellatec.embersquesting.client.ui.QuestWindow.shut();
            dev.pellatec.embersquesting.client.ClientQuests.clear();
            dev.pellatec.embersquesting.client.ui.IconTextures.invalidate();
            dev.pellatec.embersquesting.client.ui.QuestScreen.forget();
            dev.pellatec.embersquesting.client.tools.ScreenTools.forget();
            dev.pellatec.embersquesting.client.guide.BuildGuide.forget();
            dev.pellatec.embersquesting.client.media.MediaSession.clear();
        });
        // Off the client's main thread, for example on an integrated server thread, this yields
        // empty rather than reading ClientQuests; a book key missing from the map also yields
        // empty.
        dev.pellatec.embersquesting.item.QuestBookItem.titles = book -> net.minecraft.client.Minecraft.getInstance().isSameThread() ? java.util.Optional.ofNullable(dev.pellatec.embersquesting.client.ClientQuests.book().books().get(book)).map(dev.pellatec.embersquesting.client.ui.BookTabs::title) : java.util.Optional.empty();
        dev.pellatec.embersquesting.item.QuestBookItem.books = book -> net.minecraft.client.Minecraft.getInstance().isSameThread() ? java.util.Optional.ofNullable(dev.pellatec.embersquesting.client.ClientQuests.book().books().get(book)) : java.util.Optional.empty();
        dev.pellatec.embersquesting.server.BookOpeners.clientBook = dev.pellatec.embersquesting.client.ClientQuests::book;
        dev.pellatec.embersquesting.item.SceneWandItem.clientCorner = dev.pellatec.embersquesting.client.SceneGrab::wand;
        dev.pellatec.embersquesting.item.SceneWandItem.clientClear = dev.pellatec.embersquesting.client.SceneGrab::clear;
        dev.pellatec.embersquesting.client.QuestStyles.notice = dev.pellatec.embersquesting.client.tools.ScreenTools::notice;
        dev.pellatec.embersquesting.client.inventory.InventoryEntries.sidebar = dev.pellatec.embersquesting.fabric.compat.FtbSidebarRect::get;
        // Empty when there is no connection, the advancement id is unknown, or the advancement has
        // no display.
        dev.pellatec.embersquesting.quest.tasks.Names.advancementTitles = id -> java.util.Optional.ofNullable(net.minecraft.client.Minecraft.getInstance().getConnection()).map(connection -> connection.getAdvancements().get(id)).flatMap(holder -> holder.value().display()).map(net.minecraft.advancements.DisplayInfo::getTitle);
        // Same thread guard as the book lookups: off the client thread, both item lookups return
        // an empty list.
        dev.pellatec.embersquesting.quest.ItemMatch.variants = item -> net.minecraft.client.Minecraft.getInstance().isSameThread() ? dev.pellatec.embersquesting.client.editor.Refs.variants(item) : java.util.List.of();
        dev.pellatec.embersquesting.quest.ItemMatch.catalog = item -> net.minecraft.client.Minecraft.getInstance().isSameThread() ? dev.pellatec.embersquesting.client.editor.Refs.catalog(item) : java.util.List.of();
        // JEI is preferred; REI is used only when JEI is absent, so at most one recipe viewer is
        // set.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("jei")) {
            dev.pellatec.embersquesting.client.RecipeLookup.set(new dev.pellatec.embersquesting.compat.jei.JeiViewer());
            dev.pellatec.embersquesting.client.RecipeViews.set(new dev.pellatec.embersquesting.compat.jei.JeiRecipes());
        } else if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("roughlyenoughitems")) {
            dev.pellatec.embersquesting.client.RecipeLookup.set(new dev.pellatec.embersquesting.compat.rei.ReiViewer());
            dev.pellatec.embersquesting.client.RecipeViews.set(new dev.pellatec.embersquesting.compat.rei.ReiRecipes());
        }
        // Waypoint providers are independent: each loaded map mod registers its own, so several
        // may be active at once.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("journeymap")) {
            dev.pellatec.embersquesting.client.Waypoints.register(new dev.pellatec.embersquesting.compat.journeymap.JourneyMapWaypoints());
        }
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("ftbchunks")) {
            dev.pellatec.embersquesting.client.Waypoints.register(new dev.pellatec.embersquesting.compat.ftbchunks.FtbChunksWaypoints());
        }
        // Either Xaero mod id enables the same provider.
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("xaerominimap") || net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("xaerominimapfair")) {
            dev.pellatec.embersquesting.client.Waypoints.register(new dev.pellatec.embersquesting.compat.xaero.XaeroWaypoints());
        }
    }

    /**
     * Ensures the import folder exists, then offers it to the consumer as a built-in client pack;
     * if the folder can't be created, a warning is logged and nothing is offered.
     */
    public static void importPack(java.util.function.Consumer<net.minecraft.server.packs.repository.Pack> consumer) {
        Path root;
        try {
            root = dev.pellatec.embersquesting.client.image.PackFolder.ensure(dev.pellatec.embersquesting.client.image.PackFolder.root());
        } catch (java.io.IOException e) {
            Constants.LOGGER.warn("Could not create the import pack at {}: {}", dev.pellatec.embersquesting.client.image.PackFolder.root(), e.getMessage());
            return;
        }

        var info = new net.minecraft.server.packs.PackLocationInfo("embersquesting/pack", net.minecraft.network.chat.Component.translatable("embersquesting.pack.imported"), net.minecraft.server.packs.repository.PackSource.BUILT_IN, java.util.Optional.empty());
        var resources = new net.minecraft.server.packs.PathPackResources.PathResourcesSupplier(root);
        // readPackMetadata returns null when the folder's pack metadata can't be read, and then no
        // pack is offered.
        var meta = net.minecraft.server.packs.repository.Pack.readPackMetadata(info, resources, net.minecraft.SharedConstants.getCurrentVersion().packVersion(net.minecraft.server.packs.PackType.CLIENT_RESOURCES), net.minecraft.server.packs.PackType.CLIENT_RESOURCES);
        // Compatibility is set to COMPATIBLE whatever format the metadata declares; the selection
        // config makes the pack required, places it at the top, and leaves its position movable.
        if (meta != null) consumer.accept(new net.minecraft.server.packs.repository.Pack(info, resources, new net.minecraft.server.packs.repository.Pack.Metadata(meta.description(), net.minecraft.server.packs.repository.PackCompatibility.COMPATIBLE, meta.requestedFeatures(), meta.overlays()), new net.minecraft.server.packs.PackSelectionConfig(true, net.minecraft.server.packs.repository.Pack.Position.TOP, false)));
    }
}
