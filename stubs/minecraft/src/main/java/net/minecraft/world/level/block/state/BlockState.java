// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public Holder<Block> typeHolder() { return owner.builtInRegistryHolder(); }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return typeHolder().is(tag); }
    public boolean is(net.minecraft.core.HolderSet<Block> blocks) { return blocks.contains(typeHolder()); }
    public boolean isAir() { return owner.isAir(); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    public Stream<Property.Value<?>> getValues() {
        return values.keySet().stream().map(this::value);
    }
    private <T extends Comparable<T>> Property.Value<T> value(Property<T> property) {
        return new Property.Value<>(property, getValue(property));
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (values.get(property).equals(value)) return this;
        // A value outside the property's possible values is accepted here and gets a state of its
        // own, whereas Minecraft throws IllegalArgumentException for it.
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().state(next);
    }

    /** The state with the property at its next value, wrapping round. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        var all = property.getPossibleValues();
        return setValue(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
    }

    /** A use with an empty hand, or one the held item passed on. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public FluidState getFluidState() { return owner.getFluidState(this); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    /**
     * The level and position are ignored here, whereas Minecraft passes them on to the block.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this); }
    public boolean canBeReplaced() { return owner.replaceable(); }
    public boolean isSolid() { return owner.occludes() && !getCollisionShape(null, null).isEmpty(); }
    /**
     * This is always HARP here, unlike Minecraft, which returns the instrument set in the block's
     * properties.
     */
    public NoteBlockInstrument instrument() { return NoteBlockInstrument.HARP; }
    /** The state turned about the vertical axis: facings turn, and a horizontal axis swaps on quarter turns. */
    @SuppressWarnings("unchecked")
    public BlockState rotate(Rotation rotation) {
        // Minecraft instead asks the block, whose default rotate leaves the state unchanged, while
        // this stub turns every Direction and Axis property itself.
        BlockState out = this;
        for (Property<?> p : values.keySet()) {
            Comparable<?> v = values.get(p);
            if (v instanceof Direction d && p.getPossibleValues().contains(rotation.rotate(d))) {
                out = out.setValue((Property<Direction>) p, rotation.rotate(d));
            } else if (v instanceof Direction.Axis a && a != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                out = out.setValue((Property<Direction.Axis>) p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
        }
        return out;
    }
    public void animateTick(Level level, BlockPos pos, net.minecraft.util.RandomSource random) { owner.animateTick(this, level, pos, random); }
    public boolean isSolidRender() { return owner.occludes() && !getCollisionShape(null, null).isEmpty(); }
    public long getSeed(BlockPos pos) { return Mth.getSeed(pos.getX(), pos.getY(), pos.getZ()); }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) { return new ItemStack(owner); }
    /** NeoForge's pick-block form, which also knows the player. */
    public ItemStack getCloneItemStack(BlockPos pos, LevelReader level, boolean includeData, net.minecraft.world.entity.player.Player player) {
        return getCloneItemStack(level, pos, includeData);
    }

    /** The block's ticker for its entity's type; the caller's ticker type is trusted to match. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<?> type) {
        return owner instanceof EntityBlock entity ? entity.getTicker(level, this, (BlockEntityType<T>) type) : null;
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((p, v) -> out.append(p.getName()).append('=').append(name(p, v)).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
