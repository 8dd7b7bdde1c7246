// Stand-in for Minecraft's ClientPacketListener: the client's end of the connection to the integrated server.
package net.minecraft.client.multiplayer;

import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;
    private final Set<ResourceKey<Level>> levels;
    private final Consumer<Packet<?>> sink;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final SessionSearchTrees searchTrees = new SessionSearchTrees();

    /** The host gives the server's registries and dimensions, and where sent packets go. */
    public ClientPacketListener(RegistryAccess registryAccess, Set<ResourceKey<Level>> levels, Consumer<Packet<?>> sink) {
        this.registryAccess = registryAccess;
        this.levels = levels;
        this.sink = sink;
    }

    public void send(Packet<?> packet) { sink.accept(packet); }

    public RegistryAccess registryAccess() { return registryAccess; }
    public Set<ResourceKey<Level>> levels() { return levels; }
    /**
     * Always an empty flag set here; Minecraft returns the features the server enabled for the
     * session.
     */
    public FeatureFlagSet enabledFeatures() { return new FeatureFlagSet(Set.of()); }
    public ClientAdvancements getAdvancements() { return advancements; }
    public SessionSearchTrees searchTrees() { return searchTrees; }
}
