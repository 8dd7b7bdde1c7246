package example.fabric;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellatec.embersquesting.fabric.EmbersQuestingFabric;
import dev.pellatec.embersquesting.fabric.EmbersQuestingFabricClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import stubs.launch.Launch;
import stubs.network.Loopback;

/**
 * The host's part of a single-player game on Fabric, for the game folder given as the argument:
 * runs the mod's entry points, starts the integrated server, logs in one player and runs each line
 * of standard input as that player's command, one second of ticks after each. Tests {@link #start} it
 * in their own JVM, run through the launch class loader, and act as the game and the player on what it holds.
 */
public final class Main {
    private static final String MOD_JSON = "fabric.mod.json";

    public final Minecraft mc;
    public final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();
    public final FabricClientCommandSource clientSource = new FabricClientCommandSource() {};
    public final ClientPacketListener connection;
    public final IntegratedServer server;
    public final ServerPlayer player;
    /** The tools tab's items, as the creative screen would show them. */
    public final List<ItemStack> toolsTab = new ArrayList<>();
    // What the host printed since the last input line or ticks(), handed back to the caller.
    private final List<String> printed = new ArrayList<>();
    private int shown;
    private String inventory = "";

    public static void main(String[] args) throws Throwable {
        // When relaunch returns true this call has already been handled, so this copy returns
        // without starting a second game.
        if (Launch.relaunch(Main.class, args, MOD_JSON)) return;
        // With no argument the game folder is the working directory.
        Main game = start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Every line is run until standard input ends, and only then is the game stopped, so
        // closing the input is what shuts it down.
        for (String line; (line = in.readLine()) != null; ) game.run(line);
        game.stop();
    }

    /** Starts the game on the folder as {@link #main} does, up to the player logged in and one tick run. */
    public static Main start(Path game) throws Exception {
        // Made absolute once, so the loader, the client, the server and the resource pack folder
        // all get the same full path.
        return new Main(game.toAbsolutePath());
    }

    private Main(Path game) throws Exception {
        // Runs before anything below touches the registries.
        Bootstrap.bootStrap();
        FabricLoader.getInstance().setGameDir(game);
        // The Fabric jar, then the common code's jar with the assets.
        List<Path> roots = List.of(Launch.root(MOD_JSON), Launch.root("assets/embersquesting"));
        // Read once, so the metadata's version supplier always gives the same string.
        String version = Launch.property(MOD_JSON, "version");
        FabricLoader.getInstance().addMod(new ModContainer(
                new ModMetadata(Launch.property(MOD_JSON, "id"), Launch.property(MOD_JSON, "name"), () -> version), roots));

        // The client exists before the entry points run, as the game makes it first, with its pack repository over the
        // mod's resources (required, at the bottom), its built-in packs and the resource pack folder; it reads the
        // selected packs once the mods are up.
        PackRepository repository = new PackRepository(consumer -> roots.forEach(root -> consumer.accept(new Pack(
                new PackLocationInfo("mod:embersquesting/" + roots.indexOf(root), Component.literal("Mod resources"), PackSource.BUILT_IN,
                        Optional.empty()), new PathPackResources.PathResourcesSupplier(root), new Pack.Metadata(Component.literal("Mod resources"),
                        PackCompatibility.COMPATIBLE, new FeatureFlagSet(Set.of()), List.of()), new PackSelectionConfig(true, Pack.Position.BOTTOM, false)))),
                new ClientPackSource(), new FolderRepositorySource(game.resolve("resourcepacks"), PackType.CLIENT_RESOURCES, PackSource.DEFAULT));
        // The repository names the mod packs by their root's position, mod:embersquesting/0 for
        // the Fabric jar and /1 for the common jar.
        mc = new Minecraft(game.toFile(), repository);
        // The common entry point runs before the client one, in the order Fabric uses.
        new EmbersQuestingFabric().onInitialize();
        new EmbersQuestingFabricClient().onInitializeClient();
        // Fabric API adds the mods' keys to the game's in the options, and the mods' items to the tabs.
        mc.options.keyMappings = Stream.concat(Stream.of(mc.options.keyMappings), KeyMappingHelper.keyMappings().stream())
                .toArray(KeyMapping[]::new);
        // The GUI renderer makes one of each picture-in-picture renderer, over its own buffers.
        PictureInPictureRendererRegistry.factories().forEach(factory -> {
            // Each factory gets a buffer source of its own.
            PictureInPictureRenderer<?> renderer = factory.create(new PictureInPictureRendererRegistry.Context(new MultiBufferSource.BufferSource()));
            // Keyed by render state class, so a later renderer for the same class replaces the
            // earlier one.
            mc.gameRenderer.pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
        });
        // Fabric API draws its HUD elements, and fires its level event and the open screen's event after each drew.
        HudElementRegistry.elements().values().forEach(element -> mc.gui.layers.add(element::render));
        // Assigned rather than added, so this is the only after-level hook.
        mc.gameRenderer.afterLevel = state -> LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker()
                .afterTranslucentTerrain(new LevelRenderContext(state));
        mc.gameRenderer.afterScreen = (screen, graphics, mouseX, mouseY, partialTick) ->
                ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, partialTick);
        // Fired once here, so toolsTab holds what the listeners added at startup and nothing
        // later.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).invoker()
                .modifyOutput(new FabricCreativeModeTabOutput(toolsTab));
        // The listeners must be registered before the reload below, or they would miss the first
        // load.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().values()
                .forEach(((ReloadableResourceManager) mc.getResourceManager())::registerReloadListener);
        // The selected packs, the mod's import pack among them, are read here, after the entry
        // points ran.
        mc.reloadResourcePacks();

        server = new IntegratedServer(game);
        // Server messages go through print, so run() and ticks() return them.
        server.messageHook = message -> print(message.getString());
        CommandBuildContext context = CommandBuildContext.simple(server.registryAccess(), new FeatureFlagSet(Set.of()));
        // The dispatcher is filled before SERVER_STARTING fires, and as for a single-player world.
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), context, Commands.CommandSelection.INTEGRATED);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, context);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        // The data reload listeners run once, between the starting and started events, against the
        // server's resource manager.
        ResourceLoader.get(PackType.SERVER_DATA).listeners().values().forEach(l -> l.reload(server.getResourceManager()));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        // The single-player owner, with operator rights as with cheats on.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        // The UUID is derived from the name alone, so every start gets the same player and finds
        // the same saved data.
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        // Only chat commands are acted on; every other packet the client sends is dropped.
        connection = new ClientPacketListener(server.registryAccess(), server.levelKeys(), packet -> {
            if (packet instanceof ServerboundChatCommandPacket(String command)) {
                // Runs as the server player's source, so the server player's permissions decide
                // what it may do.
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
            }
        });
        LocalPlayer local = new LocalPlayer(new ClientLevel(Level.OVERWORLD, server.registryAccess()), profile, connection);
        // The client is given the server player's permissions, so client-side checks agree with
        // the server's.
        local.setPermissions(player.permissions());
        mc.login(server, local);
        server.getPlayerList().placeNewPlayer(player);
        // Fired after the player is placed, with a sender that routes each payload to this player
        // through ServerPlayNetworking.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(player, payload), server);
        // One tick, so what the join sent has reached the client before start returns.
        tick();
    }

    /** Runs one input line as the player's command, then a second of ticks; returns the lines printed but the echo. */
    public List<String> run(String line) {
        // Cleared first, so the result holds only this line's output.
        printed.clear();
        // Only one leading slash is removed: "//x" runs "/x".
        String command = line.strip().replaceFirst("^/", "");
        // A blank line runs no ticks, prints no echo and returns an empty list.
        if (command.isEmpty()) return List.of();
        // The echo goes to standard output only, never into the returned lines.
        System.out.println("> /" + command);
        // Client commands first: a command the client's dispatcher does not know goes to the server.
        try {
            clientCommands.execute(command, clientSource);
        } catch (CommandSyntaxException e) {
            // Only these two errors send the command to the server; any other syntax error belongs
            // to a client command and shows in red in the chat, and the server never sees it.
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException()) {
                connection.send(new ServerboundChatCommandPacket(command));
            } else {
                mc.gui.getChat().addClientSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
        }
        // Twenty ticks, one second at the game's 20 ticks per second.
        for (int i = 0; i < 20; i++) tick();
        // The hotbar and inventory the player would see, when they changed.
        String items = player.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty())
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).collect(Collectors.joining(", "));
        // Printed only when the joined list differs from the last one. It starts empty, so an
        // empty inventory never prints; after a wand is given it prints "Inventory: 1
        // embersquesting:scene_wand".
        if (!items.equals(inventory)) print("Inventory: " + (inventory = items));
        // A copy, so later clears do not change the list the caller holds.
        return List.copyOf(printed);
    }

    /** Runs n ticks; returns the lines printed meanwhile. */
    public List<String> ticks(int n) {
        printed.clear();
        // Zero or a negative n runs no tick and returns an empty list.
        for (int i = 0; i < n; i++) tick();
        return List.copyOf(printed);
    }

    /** One server tick, one client tick and the frame drawn after it; prints the chat lines the client got since the last. */
    public void tick() {
        // The server and its player tick, and the end-of-tick listeners run, before anything is
        // synced to the client.
        server.tick();
        player.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        // What the server sent meanwhile, beside payloads.
        Loopback.syncClient(player);
        // The client tick (its tasks and the open screen), then the mods' end-of-tick listeners.
        mc.runAllTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        // The frame is drawn after the client tick, so it shows the screen and the HUD as that
        // tick left them.
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        List<Component> chat = mc.gui.getChat().messages;
        // shown is kept across calls, so each chat line is printed once.
        for (; shown < chat.size(); shown++) print(chat.get(shown).getString());
    }

    /** Disconnects the player and stops the server, which saves the world. */
    public void stop() {
        // The server side disconnects first, then the client.
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, mc);
        // SERVER_STOPPED fires only after the server has stopped and saved.
        server.stopServer();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    private void print(String line) {
        // Every line goes both to standard output and into the list returned to the caller.
        System.out.println(line);
        printed.add(line);
    }
}
