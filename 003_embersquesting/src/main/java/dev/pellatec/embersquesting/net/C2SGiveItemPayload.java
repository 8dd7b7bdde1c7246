/*
 * Client-to-server packet wrapping one ItemStack, sent on channel embersquesting:give_item.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Asks the server to give the player an item stack.
 */
public record C2SGiveItemPayload(ItemStack stack) implements CustomPacketPayload {

    public static final Type<C2SGiveItemPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "give_item"));
    /**
     * Typed on RegistryFriendlyByteBuf because ItemStack.STREAM_CODEC needs registry access to
     * write the item and its components. Unlike OPTIONAL_STREAM_CODEC, it rejects an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, C2SGiveItemPayload> STREAM_CODEC = ItemStack.STREAM_CODEC
        .map(C2SGiveItemPayload::new, C2SGiveItemPayload::stack);

    @Override
    public Type<C2SGiveItemPayload> type() {
        return TYPE;
    }
}
