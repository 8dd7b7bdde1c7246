package dev.pellatec.embersquesting.net;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.pellatec.embersquesting.edit.EditOp;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A batch of quest edits from the editor. The wire carries the list as an NBT tag encoded with {@link EditOp#CODEC}.
 */
public record C2SEditPayload(Tag ops) implements CustomPacketPayload {

    public static final Type<C2SEditPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "edit"));

    /** A cap on a decoded batch, so a modified client cannot make the server decode an arbitrarily long list. */
    public static final int MAX_OPS = 1024;
    /**
     * Decoding fails when the list holds more than MAX_OPS entries, and an empty list is allowed.
     */
    private static final Codec<List<EditOp>> BOUNDED = EditOp.CODEC.listOf(0, MAX_OPS);

    /**
     * The wire holds the raw tag; the op list is not checked until decode() is called.
     */
    public static final StreamCodec<ByteBuf, C2SEditPayload> STREAM_CODEC = ByteBufCodecs.TAG
        .map(C2SEditPayload::new, C2SEditPayload::ops);

    public C2SEditPayload(List<EditOp> ops) {
        // Encoding uses the unbounded list codec, so a batch over MAX_OPS still encodes but later
        // fails decode(); getOrThrow throws if any op cannot encode.
        this(EditOp.CODEC.listOf().encodeStart(NbtOps.INSTANCE, ops).getOrThrow());
    }

    /**
     * Decodes the batch, refusing more than {@link #MAX_OPS} edits.
     */
    public DataResult<List<EditOp>> decode() {
        // Failed decodes come back as an error DataResult, not as an exception.
        return BOUNDED.parse(NbtOps.INSTANCE, ops);
    }

    @Override
    public Type<C2SEditPayload> type() {
        return TYPE;
    }
}
