package example.neoforge;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.neoforge.EmbersQuestingNeoForge;
import dev.pellatec.embersquesting.neoforge.EmbersQuestingNeoForgeClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.Identifier;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.transfer.fluid.BucketResourceHandler;

import stubs.launch.Launch;
import stubs.network.Loopback;

/**
 * The host's part of a single-player game on NeoForge, for the game folder given as the argument:
 * loads the mod, starts the integrated server, logs in one player and runs each line of standard
 * input as that player's command, one second of ticks after each. Tests {@link #start} it in their
 * own JVM, run through the launch class loader, and act as the game and the player on what it holds.
 */
public final class Main {
    /**
     * Finds the mod's root and gives its display name and version.
     */
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    /**
     * The mods' lifecycle events go on this bus; game events go on NeoForge.EVENT_BUS.
     */
    public final IEventBus modBus = BusBuilder.builder().build();
    public final Minecraft mc;
    public final Commands clientCommands = new Commands();
    public final CommandSourceStack clientSource;
    public final ClientPacketListener connection;
    public final IntegratedServer server;
    /** The player's entity, a new one after each respawn. */
    public ServerPlayer player;
    /** The tools tab's items, as the creative screen would show them. */
    public final List<ItemStack> toolsTab;
    /** The item tint sources and special item models the mods added, by the type id item models name them by. */
    public final Map<Identifier, MapCodec<? extends ItemTintSource>> tintSources;
    public final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> specialModels;
    // What the host printed since the last input line or ticks(), handed back to the caller.
    private final List<String> printed = new ArrayList<>();
    /**
     * Index of the next chat message to print; never reset, so each message is printed once.
     */
    private int shown;
    /**
     * The inventory line last printed; empty at start, so the first non-empty inventory is
     * printed, as "3 minecraft:emerald".
     */
    private String inventory = "";

    public static void main(String[] args) throws Throwable {
        // True means the run already took place through the launch class loader, so this call
        // ends.
        if (Launch.relaunch(Main.class, args, MODS_TOML)) return;
        // Without an argument the game folder is the working directory.
        Main game = start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // One command per line until end of input; the world is saved only after that.
        for (String line; (line = in.readLine()) != null; ) game.run(line);
        game.stop();
    }

    /** Starts the game on the folder as {@link #main} does, up to the player logged in and one tick run. */
    public static Main start(Path game) throws Exception {
        // Absolute, as FMLPaths and the server resolve their folders against it.
        return new Main(game.toAbsolutePath());
    }

    private Main(Path game) throws Exception {
        // Before any registry or game class is used.
        Bootstrap.bootStrap();
        FMLPaths.loadAbsolutePaths(game);
        Path root = Launch.root(MODS_TOML);
        // The mod is listed before its constructors run, with name and version read from the toml.
        ModList.get().add(new ModContainer(new ModInfo("embersquesting", Launch.property(MODS_TOML, "displayName"),
                new ModFileInfo(Launch.property(MODS_TOML, "version"), new ModFile(List.of(root))))));

        // The client exists before mods are constructed, as the game makes it first; its resources
        // are the mod's, the resource pack folder's and the packs the mods offer, read once they are up.
        Pack modResources = new Pack(new PackLocationInfo("mod_resources", Component.literal("Mod resources"), PackSource.BUILT_IN,
                Optional.empty()), new PathPackResources.PathResourcesSupplier(root), new Pack.Metadata(Component.literal("Mod resources"),
                PackCompatibility.COMPATIBLE, new FeatureFlagSet(Set.of()), List.of()), new PackSelectionConfig(true, Pack.Position.BOTTOM, false));
        // The mod's resources are always offered, required and at the bottom; the folder's packs
        // come beside them.
        PackRepository repository = new PackRepository(consumer -> consumer.accept(modResources),
                new FolderRepositorySource(game.resolve("resourcepacks"), PackType.CLIENT_RESOURCES, PackSource.DEFAULT));
        mc = new Minecraft(game.toFile(), repository);
        // The constructors subscribe to modBus, so they must come before any event on it is
        // posted.
        new EmbersQuestingNeoForge(modBus);
        new EmbersQuestingNeoForgeClient(modBus);

        // Registries fill blocks first, then items, then the rest.
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        // Every other registry after them, in the root registry's order, none twice.
        BuiltInRegistries.REGISTRY.stream().filter(r -> !registries.contains(r)).forEach(registries::add);
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        // NeoForge's own providers for vanilla items come first: the fluid in a filled bucket.
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerItem(Capabilities.Fluid.ITEM,
                (stack, access) -> new BucketResourceHandler(access),
                BuiltInRegistries.FLUID.stream().map(Fluid::getBucket).filter(item -> item != Items.AIR).toArray(Item[]::new)));
        modBus.post(new RegisterCapabilitiesEvent());
        // The game adds the mods' keys to its own in the options.
        List<KeyMapping> keys = modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings();
        // Appended after the game's own keys, whose positions stay as they were.
        mc.options.keyMappings = Stream.concat(Stream.of(mc.options.keyMappings), keys.stream()).toArray(KeyMapping[]::new);
        // NeoForge draws the HUD's layers the mods added, in their order, and posts its stage after the level and its
        // event after the open screen drew.
        modBus.post(new RegisterGuiLayersEvent()).getLayers().forEach(layer -> mc.gui.layers.add(layer.layer()::render));
        // After the level is drawn, for every frame.
        mc.gameRenderer.afterLevel = state -> NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(state));
        mc.gameRenderer.afterScreen = (screen, graphics, mouseX, mouseY, partialTick) ->
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, partialTick));
        tintSources = modBus.post(new RegisterColorHandlersEvent.ItemTintSources()).getCodecs();
        specialModels = modBus.post(new RegisterSpecialModelRendererEvent()).getCodecs();
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        // The GUI renderer makes one of each picture-in-picture renderer, over its own buffers.
        modBus.post(new RegisterPictureInPictureRenderersEvent()).getFactories().forEach((state, factory) ->
                mc.gameRenderer.pictureInPictureRenderers.put(state, factory.apply(new MultiBufferSource.BufferSource())));
        // Taken once at start; later changes to the tab do not show here.
        toolsTab = modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)).getEntries();
        // The packs the mods offer join the repository, and the mods' listeners the resource manager; then the first load.
        modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES)).getSources().forEach(repository::addPackFinder);
        // Registered before the first reload, so every listener sees it.
        modBus.post(new AddClientReloadListenersEvent()).getListeners().values()
                .forEach(((ReloadableResourceManager) mc.getResourceManager())::registerReloadListener);
        mc.reloadResourcePacks();
        // The client's own dispatcher, apart from the server's; run() tries it first.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands.getDispatcher()));

        server = new IntegratedServer(game);
        // Server messages are printed and kept for the caller like chat lines.
        server.messageHook = message -> print(message.getString());
        // NeoForge posts its events for a death's drops and for the new entity of a respawn, which the player then plays.
        LivingEntity.dropsHook = (entity, drops) -> NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, drops)).isCanceled();
        // The field changes before the event, so its listeners and the next ticks act on the new
        // entity.
        server.getPlayerList().respawnHook = respawned -> {
            player = respawned;
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        };
        // Server start in order: about to start, commands, reload listeners on the server's
        // resources, then started.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().values()
                .forEach(l -> l.reload(server.getResourceManager()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        // The single-player owner, with operator rights as with cheats on.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        // The offline UUID derived from the name, the same every run, so the world's saved data
        // stays the player's.
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        connection = new ClientPacketListener(server.registryAccess(), server.levelKeys(), packet -> {
            if (packet instanceof ServerboundChatCommandPacket(String command)) {
                // Runs on the server's side with the player as the field holds it then, so after a
                // respawn the new entity.
                server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
            }
        });
        LocalPlayer local = new LocalPlayer(new ClientLevel(Level.OVERWORLD, server.registryAccess()), profile, connection);
        // The client gets the server player's permissions, so client commands allow what the
        // server does.
        local.setPermissions(player.permissions());
        mc.login(server, local);
        // Placed in the world before the logged-in event, so listeners find the player there.
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Client command output goes to the client chat, which tick() prints.
        clientSource = new CommandSourceStack(new CommandSource() {
            @Override public void sendSystemMessage(Component message) { mc.gui.getChat().addClientSystemMessage(message); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        }, local.position(), local.getRotationVector(), null, local.permissions(), "Player", local.getDisplayName(), null, local);
        // One tick, so the login's effects are printed before the first input line.
        tick();
    }

    /** Runs one input line as the player's command, then a second of ticks; returns the lines printed but the echo. */
    public List<String> run(String line) {
        printed.clear();
        // The slash is optional and surrounding spaces go: "  /eq dump " becomes "eq dump".
        String command = line.strip().replaceFirst("^/", "");
        // A blank line runs nothing and advances no ticks.
        if (command.isEmpty()) return List.of();
        System.out.println("> /" + command);
        // Client commands first: what the client's dispatcher does not know goes to the server.
        ParseResults<CommandSourceStack> parse = clientCommands.getDispatcher().parse(command, clientSource);
        // With input left unread, one parse error means a client command with a bad argument, run
        // here to show its error; none or several mean the client does not know it. Fully read, it
        // is unknown when no command ends there.
        boolean unknown = parse.getReader().canRead() ? parse.getExceptions().size() != 1 : parse.getContext().getCommand() == null;
        if (unknown) connection.send(new ServerboundChatCommandPacket(command));
        else clientCommands.performCommand(parse, command);
        // Twenty ticks, one second of game time.
        for (int i = 0; i < 20; i++) tick();
        // The hotbar and inventory the player would see, when they changed.
        String items = player.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty())
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).collect(Collectors.joining(", "));
        // Printed only when it changed; the assignment keeps the new line to compare against.
        if (!items.equals(inventory)) print("Inventory: " + (inventory = items));
        // A copy, as the next call clears the list.
        return List.copyOf(printed);
    }

    /** Runs n ticks; returns the lines printed meanwhile. */
    public List<String> ticks(int n) {
        printed.clear();
        for (int i = 0; i < n; i++) tick();
        return List.copyOf(printed);
    }

    /** One server tick, one client tick and the frame drawn after it; prints the chat lines the client got since the last. */
    public void tick() {
        // Server first, then the player and its tick events, then the client sees the results.
        server.tick();
        player.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        // What the server sent meanwhile, beside payloads.
        Loopback.syncClient(player);
        // The client tick (its tasks and the open screen), then the mods' end-of-tick listeners.
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Then the game renders a frame, which NeoForge heralds.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        List<Component> chat = mc.gui.getChat().messages;
        // Prints every chat message added since the last tick, in order.
        for (; shown < chat.size(); shown++) print(chat.get(shown).getString());
    }

    /** Logs the player out and stops the server, which saves the world. */
    public void stop() {
        // Both sides hear the logout before the server stops and saves.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        // After the stopped event, so its listeners still see the server.
        ServerLifecycleHooks.handleServerStopped(server);
    }

    /**
     * To standard output and to the list the caller gets back.
     */
    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }
}
