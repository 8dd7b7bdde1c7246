package dev.pellatec.embersquesting.block;

import dev.pellatec.embersquesting.server.Owners;
import dev.pellatec.embersquesting.server.TeamProviders;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A block linked to a quest: its link, who placed it and under which team, and the funds it moves
 * through {@link QuestIo}. Its data is synced to clients through the block entity update packet.
 */
public abstract class QuestLinkEntity extends BlockEntity {
    private final QuestIo io = new QuestIo(this);
    @Nullable
    private UUID placer;
    @Nullable
    private UUID team;
    @Nullable
    private QuestLink link;

    protected QuestLinkEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public QuestIo io() {
        return io;
    }

    /** The entity the funds live on - this one, unless a subclass hands them to another. */
    public QuestLinkEntity controller() {
        return this;
    }

    /** Whether this block feeds a quest rather than paying out. */
    public abstract boolean input();

    @Nullable
    public QuestLink link() {
        return link;
    }

    /** The player who placed it. */
    @Nullable
    public UUID placerId() {
        return placer;
    }

    /** The placer plus the team it was built under - everything {@link Owners} needs to answer. */
    @Nullable
    public Owners.Placer placer() {
        // With no recorded team, the placer stands in as their own team.
        return placer == null ? null : new Owners.Placer(placer, team == null ? placer : team);
    }

    public boolean mayConfigure(Player player) {
        // The placer, or anyone with gamemaster command permission, may configure; a null placer
        // matches no player.
        return player.getUUID().equals(placer) || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Records the placing player and their current team. */
    void placed(ServerPlayer player) {
        placer = player.getUUID();
        // The team is captured at placement and is not updated later.
        team = TeamProviders.current().teamOf(player);
        sync();
    }

    void setLink(@Nullable QuestLink link) {
        this.link = link;
        sync();
    }

    /**
     * Marks the entity for saving and pushes its new data to clients; the client push is skipped
     * while level is null.
     */
    void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        placer = input.read("placer", UUIDUtil.CODEC).orElse(null);
        team = input.read("team", UUIDUtil.CODEC).orElse(null);
        // An absent or empty link tag loads as no link.
        link = input.child("link").map(QuestLink::load).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("placer", UUIDUtil.CODEC, placer);
        output.storeNullable("team", UUIDUtil.CODEC, team);
        if (link != null) link.save(output.child("link"));
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag holds the full saved data, placer and team included, so clients see the
        // same link.
        return saveWithoutMetadata(registries);
    }
}
