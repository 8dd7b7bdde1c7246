// Stand-in for Minecraft's RegistryFriendlyByteBuf: a FriendlyByteBuf made for a world's registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /** No stream codec of the mod or the stand-ins reads the registries back, so they are not kept. */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
