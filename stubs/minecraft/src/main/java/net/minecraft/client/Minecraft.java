// Stand-in for Minecraft's client (Minecraft): the single-player client the host sets up; keeps state, draws nothing.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements Executor {
    /**
     * Fixed at false; the game sets this from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final PackRepository packRepository;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final DeltaTracker deltaTracker = DeltaTracker.ZERO;
    private ClientPacketListener connection;
    private IntegratedServer server;
    private boolean pause;

    /** The host creates the one client, on the packs the repository offers; it becomes {@link #getInstance()}. */
    public Minecraft(File gameDirectory, PackRepository packRepository) {
        this.gameDirectory = gameDirectory;
        this.packRepository = packRepository;
        this.options = new Options(this, gameDirectory);
        resourceManager.registerReloadListener(languageManager);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Host side of login: the integrated server and the local player, with its level and connection. */
    public void login(IntegratedServer server, LocalPlayer player) {
        this.server = server;
        this.player = player;
        this.connection = player.connection;
        this.level = (ClientLevel) player.level();
    }

    public void setScreen(Screen screen) { gui.setScreen(screen); }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task now on the client thread; from another thread it waits for {@link #runAllTasks()}. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Always deferred to the next {@link #runAllTasks()}, as from inside an input handler. */
    public void schedule(Runnable task) { tasks.add(task); }

    /** The host's client tick: runs the queued tasks, ticks the open screen, then pauses while a pausing screen is open in single player. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (gui.screen() != null) gui.screen().tick();
        pause = server != null && gui.screen() != null && gui.screen().isPauseScreen();
    }

    public boolean isPaused() { return pause; }
    /** The pause key: pauses a single-player game (the menu itself is not drawn). */
    public void pauseGame(boolean pauseOnly) { pause = server != null; }
    /** Whether the entity is outlined; no entity glows by itself here. */
    public boolean shouldEntityAppearGlowing(Entity entity) { return false; }
    /**
     * Always true; the game reports whether its window has focus.
     */
    public boolean isWindowActive() { return true; }
    public boolean hasShiftDown() { return window.isKeyDown(340) || window.isKeyDown(344); }
    /**
     * Always false; the game reads this from the force-Unicode-font option.
     */
    public boolean isEnforceUnicode() { return false; }
    /**
     * Fixed at 60, where the game reports the frames it counted over the last second.
     */
    public int getFps() { return 60; }
    public void invalidateSurfaceConfiguration() {}

    public ResourceManager getResourceManager() { return resourceManager; }
    public PackRepository getResourcePackRepository() { return packRepository; }
    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }
    /** Finds the packs again and reloads the resources from the selected ones, running every reload listener; done when it returns. */
    public CompletableFuture<Void> reloadResourcePacks() {
        packRepository.reload();
        resourceManager.createReload(packRepository.openAllSelected());
        return CompletableFuture.completedFuture(null);
    }
    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return server; }
    public boolean hasSingleplayerServer() { return server != null; }
    /**
     * Always null, even where the game would return the data of a joined server.
     */
    public ServerData getCurrentServer() { return null; }
    public Entity getCameraEntity() { return player; }
    public GameProfile getGameProfile() { return player.getGameProfile(); }
}
