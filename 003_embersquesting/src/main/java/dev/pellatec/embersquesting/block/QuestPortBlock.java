/*
 * Defines the port block whose single MODE state decides whether its entity feeds a quest or pays
 * out. The block creates a QuestPortEntity from the supplied type and records the placing player
 * on it when a server player places it. Right-clicks are handled in a fixed order: a shift-click
 * by someone allowed to configure cycles the mode on the server and announces the new mode. A
 * plain click on an output sends its funds readout, and a plain click on an input defers to the
 * link picker in QuestBlocks.
 */
package dev.pellatec.embersquesting.block;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A port between a quest and the world. Both directions are this same block, switched by its
 * {@link #MODE} state: an input supplies its linked task, an output pays out of the owners' banks.
 */
public class QuestPortBlock extends Block implements EntityBlock {
    /**
     * The lowercase names "input" and "output" become the blockstate values and the last part of
     * the mode message key.
     */
    public enum Mode implements StringRepresentable {
        INPUT, OUTPUT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Which way the port faces. */
    public static final EnumProperty<Mode> MODE = EnumProperty.create("mode", Mode.class);

    /**
     * A supplier, so the entity type is looked up only when an entity is created.
     */
    private final Supplier<BlockEntityType<QuestPortEntity>> type;
    private final MapCodec<QuestPortBlock> codec;

    public QuestPortBlock(Properties properties, Supplier<BlockEntityType<QuestPortEntity>> type) {
        super(properties);
        this.type = type;
        // The codec rebuilds the block from properties alone, reusing this block's entity type
        // supplier.
        this.codec = simpleCodec(props -> new QuestPortBlock(props, type));
        // New ports start as inputs.
        registerDefaultState(stateDefinition.any().setValue(MODE, Mode.INPUT));
    }

    /**
     * Orange map colour, hardness 1.5, blast resistance 6.0 and metal sounds.
     */
    public static BlockBehaviour.Properties defaults() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .strength(1.5F, 6.0F)
            .sound(SoundType.METAL);
    }

    @Override
    protected MapCodec<QuestPortBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MODE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuestPortEntity(type.get(), pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only server players are recorded; any other placer leaves the port without a placer, so
        // it has no account or target and only gamemasters may configure it.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof QuestPortEntity port) port.placed(player);
    }

    /** Shift-click toggles the mode; a plain click shows an output's funds or opens an input's link picker. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof QuestPortEntity port)) return InteractionResult.PASS;
        // Shift-click is checked first, so toggling works in either mode.
        if (player.isSecondaryUseActive()) {
            if (!port.mayConfigure(player)) return InteractionResult.PASS;
            // The state change and message happen only on the server; the client returns SUCCESS
            // without changing anything.
            if (!level.isClientSide()) {
                // cycle moves INPUT to OUTPUT and OUTPUT back to INPUT.
                BlockState cycled = state.cycle(MODE);
                level.setBlock(pos, cycled, Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable(
                    "embersquesting.port.mode." + cycled.getValue(MODE).getSerializedName()));
            }
            return InteractionResult.SUCCESS;
        }
        if (state.getValue(MODE) == Mode.OUTPUT) {
            if (!port.mayConfigure(player)) return InteractionResult.PASS;
            // The readout is built and sent only for a server player; the client side just reports
            // SUCCESS.
            if (player instanceof ServerPlayer server) QuestBlocks.showOutput(server, port);
            return InteractionResult.SUCCESS;
        }
        // Input mode: openPicker repeats the entity and permission checks itself.
        return QuestBlocks.openPicker(level, pos, player);
    }

}
