/*
 * Defines the horizontal screen block and keeps multi-block walls consistent as screens appear and
 * disappear. When a server player places a screen, or a screen is about to be removed, walls
 * gathers the nearby same-facing screens into a map keyed by cells relative to the changed block.
 * Walls then splits that map into rectangles, and apply tells every screen in each rectangle where
 * its controller is and what it holds. Cells use u along facing.getCounterClockWise() and v
 * upward, with the changed block at (0, 0).
 */
package dev.pellatec.embersquesting.block;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A wall-mounted quest display. Screens of the same facing and placer next to each other form a rectangle of up to
 * 7x7 whose controller holds the quest link.
 */
public class QuestScreenBlock extends HorizontalDirectionalBlock implements EntityBlock {
    private final Supplier<BlockEntityType<QuestScreenEntity>> type;
    private final MapCodec<QuestScreenBlock> codec;

    public QuestScreenBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<QuestScreenEntity>> type) {
        super(properties);
        this.type = type;
        // simpleCodec only carries the properties, so the lambda captures the entity type supplier
        // to rebuild an equivalent block.
        codec = simpleCodec(p -> new QuestScreenBlock(p, type));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public static BlockBehaviour.Properties defaults() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(1.5F, 6.0F)
                .sound(SoundType.METAL)
                .pushReaction(PushReaction.BLOCK);
    }

    @Override
    protected MapCodec<QuestScreenBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is opposite the placer's horizontal look direction, so the screen faces the
        // player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    //region Block entity
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuestScreenEntity(type.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server and only for this block's own entity type; every other case
        // gets null, meaning no ticker.
        return !level.isClientSide() && type == this.type.get() ? (l, pos, s, entity) -> ((QuestScreenEntity) entity).tick() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a server player triggers placed and a wall reform; a screen placed any other way
        // keeps its default single-cell state.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof QuestScreenEntity screen) {
            screen.placed(player);
            var facing = state.getValue(FACING);
            apply(level, pos, facing, Walls.placed(walls(level, pos, facing), new Walls.Cell(0, 0)));
        }
    }

    /**
     * Reached from QuestScreenEntity.preRemoveSideEffects while the block still exists, so the
     * dying screen is still in the map at (0, 0) and Walls.broken leaves that anchor out of every
     * piece.
     */
    static void removed(Level level, BlockPos pos, BlockState state) {
        var facing = state.getValue(FACING);
        apply(level, pos, facing, Walls.broken(walls(level, pos, facing), new Walls.Cell(0, 0)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return QuestBlocks.openPicker(level, pos, player);
    }
    //endregion

    //region Walls
    /** The walls of the loaded screens with the same facing around a position, in cells relative to it. */
    private static Map<Walls.Cell, Walls.Wall> walls(Level level, BlockPos at, Direction facing) {
        var walls = new HashMap<Walls.Cell, Walls.Wall>();
        var right = facing.getCounterClockWise();
        // reach is MAX + 5 = 12, so a 25 by 25 square of positions around the changed block is
        // examined.
        var reach = Walls.MAX + 5;
        for (var v = -reach; v <= reach; v++) {
            for (var u = -reach; u <= reach; u++) {
                var pos = at.relative(right, u).above(v);
                if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof QuestScreenEntity screen)) continue;
                if (screen.getBlockState().getValue(FACING) != facing) continue;

                var cell = new Walls.Cell(u, v);
                var controller = screen.controller();
                // The controller's offset is projected onto the right axis to get its u. For
                // example, when facing north, right is west (step X -1), so a controller 2 blocks
                // west has corner X -2 and u = 2.
                var corner = controller.getBlockPos().subtract(at);
                var width = corner.getX() * right.getStepX() + corner.getZ() * right.getStepZ();
                var world = new Walls.Rect(width, corner.getY(), controller.width(), controller.height());
                // A screen counts as part of its controller's wall only if its cell lies inside
                // that rectangle and both share a placer. Otherwise it enters the map as its own
                // 1x1 wall carrying its own link.
                walls.put(cell, world.contains(cell) && Objects.equals(controller.placerId(), screen.placerId())
                        ? new Walls.Wall(world, controller.link(), screen.placerId())
                        : new Walls.Wall(new Walls.Rect(u, v, 1, 1), screen.link(), screen.placerId()));
            }
        }
        return walls;
    }

    private static void apply(Level level, BlockPos at, Direction facing, List<Walls.Wall> walls) {
        var right = facing.getCounterClockWise();
        for (var wall : walls) {
            // Each rectangle's minimum corner becomes its controller, translated back to a world
            // position relative to the changed block.
            var controller = at.relative(right, wall.rect().u()).above(wall.rect().v());
            for (var cell : wall.rect().cells()) {
                // Positions in the rectangle without a screen entity are skipped.
                if (level.getBlockEntity(at.relative(right, cell.u()).above(cell.v())) instanceof QuestScreenEntity screen) {
                    screen.join(controller, wall);
                }
            }
        }
    }
    //endregion
}
