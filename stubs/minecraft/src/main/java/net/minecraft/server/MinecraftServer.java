// Stand-in for Minecraft's MinecraftServer: made on a game folder (config/, world/, world/datapacks/), ticked by its host.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.CloseableResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.scores.Scoreboard;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * This class is concrete, unlike the game's abstract server, and is built straight from a folder.
 */
public class MinecraftServer {
    /** Saved data is written every this many ticks, and when the server stops. */
    private static final int AUTOSAVE_INTERVAL = 6000;
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final RegistryAccess.Frozen registryAccess;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final SavedDataStorage dataStorage;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private CloseableResourceManager resources;
    private @Nullable GameProfile singleplayerProfile;
    private int tickCount;
    private Difficulty difficulty = Difficulty.NORMAL;
    /** Where system messages to the console and to players go; the host sets it to print them. */
    public Consumer<Component> messageHook = message -> {};

    public MinecraftServer(Path serverDirectory) {
        Bootstrap.bootStrap();
        this.serverDirectory = serverDirectory;
        this.worldDirectory = serverDirectory.resolve("world");
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        // Data-driven registries: the few vanilla biomes the levels use, the others present and empty.
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Holder<Biome> plains = biome(biomes, "plains", Biome.Precipitation.RAIN);
        biome(biomes, "desert", Biome.Precipitation.NONE);
        biome(biomes, "snowy_plains", Biome.Precipitation.SNOW);
        registries.add(biomes);
        registries.add(new MappedRegistry<>(Registries.STRUCTURE));
        registries.add(new MappedRegistry<>(Registries.ENCHANTMENT));
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
        this.reloadableRegistries = new ReloadableServerRegistries.Holder();
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, registryAccess, 0L));
            levels.get(key).setBiome(plains);
        }
        this.dataStorage = new SavedDataStorage(getWorldPath(LevelResource.DATA), registryAccess);
        this.resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs());
        loadData();
    }

    private static Holder<Biome> biome(MappedRegistry<Biome> biomes, String name, Biome.Precipitation precipitation) {
        return biomes.register(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)), new Biome(precipitation));
    }

    /** What a data-pack load reads: the advancements, the loot tables, and the tags of every registry (tags/<registry path>/). */
    private void loadData() {
        advancements.reload(resources);
        reloadableRegistries.reload(resources);
        registryAccess.registries().forEach(registry -> loadTags((MappedRegistry<?>) registry));
    }

    private <T> void loadTags(MappedRegistry<T> registry) {
        FileToIdConverter files = FileToIdConverter.json("tags/" + registry.key().identifier().getPath());
        Map<Identifier, List<String>> entries = new LinkedHashMap<>();
        files.listMatchingResourceStacks(resources).forEach((file, stack) -> {
            List<String> values = entries.computeIfAbsent(files.fileToId(file), id -> new ArrayList<>());
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    // An entry is an id, a #tag, or {"id": ..., "required": ...}.
                    json.getAsJsonArray("values").forEach(value -> values.add(value.isJsonObject()
                            ? value.getAsJsonObject().get("id").getAsString() : value.getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
        if (entries.isEmpty()) return;
        Map<TagKey<T>, List<Holder<T>>> contents = new LinkedHashMap<>();
        entries.keySet().forEach(id -> contents.put(TagKey.create(registry.key(), id), resolve(registry, id, entries, new HashSet<>())));
        registry.bindTags(contents);
    }

    /** A tag's elements, the tags it names expanded; unknown ids are skipped. */
    private static <T> List<Holder<T>> resolve(MappedRegistry<T> registry, Identifier tag, Map<Identifier, List<String>> entries, Set<Identifier> seen) {
        // The game's tag loader fails a tag when a required entry or nested tag is missing; here
        // the required flag is never read, so every missing entry is dropped alike.
        List<Holder<T>> out = new ArrayList<>();
        if (!seen.add(tag)) return out;
        for (String entry : entries.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) out.addAll(resolve(registry, Identifier.parse(entry.substring(1)), entries, seen));
            else registry.get(Identifier.parse(entry)).ifPresent(out::add);
        }
        return out;
    }

    /** The mod resources on the class path, then the world's data packs (folders or zips) by name. */
    private List<PackResources> packs() {
        // Every pack found is used, in this order. The game loads only the packs the world's
        // settings enable, in their saved order, and includes its built-in vanilla pack, which is
        // not among these.
        List<PackResources> packs = new ArrayList<>();
        try {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path path = Path.of(entry);
                if (Files.isDirectory(path.resolve("data"))) {
                    packs.add(new PathPackResources("mod:" + path.getFileName(), path));
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    FileSystem jar = FileSystems.newFileSystem(path);
                    if (Files.isDirectory(jar.getPath("/data"))) packs.add(new PathPackResources("mod:" + path.getFileName(), jar.getPath("/")));
                    else jar.close();
                }
            }
            Path datapacks = getWorldPath(LevelResource.DATAPACK_DIR);
            if (Files.isDirectory(datapacks)) {
                try (Stream<Path> found = Files.list(datapacks).sorted()) {
                    for (Path pack : found.toList()) {
                        Path root = Files.isDirectory(pack) ? pack
                                : pack.toString().endsWith(".zip") ? FileSystems.newFileSystem(pack).getPath("/") : null;
                        if (root != null) packs.add(new PathPackResources("file/" + pack.getFileName(), root));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packs;
    }

    /** Re-reads the packs, as /reload does before the reload listeners run. */
    public void reloadResources() {
        // Unlike the game's reload, this runs at once on the calling thread, takes every pack
        // rather than a chosen list, and leaves the recipe manager as it is.
        resources.close();
        resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs());
        loadData();
    }

    /** One server tick: queued tasks, then every level. Saved data is written every 6000 ticks. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // Only the saved data is written here, while the game's autosave also saves the players
        // and every level.
        if (tickCount % AUTOSAVE_INTERVAL == 0) dataStorage.saveAndJoin();
    }

    /** Logs everyone out and writes the saved data. */
    public void stopServer() {
        // Unlike the game's shutdown, no level is saved or closed here.
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        dataStorage.saveAndJoin();
        resources.close();
    }

    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.id()).normalize(); }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public ResourceManager getResourceManager() { return resources; }
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public SavedDataStorage getDataStorage() { return dataStorage; }
    public int getTickCount() { return tickCount; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs the task now when on the server thread, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void setSingleplayerProfile(@Nullable GameProfile profile) { singleplayerProfile = profile; }
    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerProfile != null && singleplayerProfile.id().equals(player.id());
    }
    /**
     * This is a fixed false, whereas the game's dedicated server answers true.
     */
    public boolean isPublished() { return false; }
    /** The single-player owner has every permission, an operator the level the ops list gives them, anyone else none. */
    public PermissionLevel getProfilePermissions(NameAndId player) {
        if (isSingleplayerOwner(player)) return PermissionLevel.OWNERS;
        ServerOpListEntry op = playerList.getOps().get(player);
        return op == null ? PermissionLevel.ALL : op.permissions().level();
    }

    public void sendSystemMessage(Component message) { messageHook.accept(message); }

    public Difficulty getDifficulty() { return difficulty; }
    /**
     * The forced flag is ignored, and no player is told of the change; the game keeps a locked
     * difficulty unless forced and sends the new one to players.
     */
    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }
}
