// Stand-in for Minecraft's BlockBehaviour: block settings and the overridable block hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.function.Function;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final String descriptionId;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        // A missing id gives "block.unregistered" in this stub, unlike Minecraft, which throws
        // because the block id is not set.
        descriptionId = properties.id == null ? "block.unregistered" : properties.id.identifier().toLanguageKey("block");
    }

    protected abstract MapCodec<? extends Block> codec();

    /** A codec that makes the block afresh from default settings. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    // What a BlockState of this block answers.
    public boolean isAir() { return properties.isAir; }
    public boolean replaceable() { return properties.replaceable; }
    public boolean occludes() { return properties.canOcclude; }
    /**
     * Only air renders invisible in this stub, whereas Minecraft's default is always MODEL and the
     * air block overrides it.
     */
    public RenderShape getRenderShape(BlockState state) { return properties.isAir ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    /**
     * Collision here is a full cube whenever it is on, unlike Minecraft, which uses the block's
     * outline shape.
     */
    public VoxelShape getCollisionShape(BlockState state) { return properties.hasCollision ? Shapes.block() : Shapes.empty(); }

    /** Client-side ambient effects; there are none to show here. */
    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {}

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        float destroyTime, explosionResistance;
        boolean hasCollision = true, canOcclude = true, isAir, replaceable;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties strength(float destroy, float resistance) {
            destroyTime = destroy;
            explosionResistance = resistance;
            return this;
        }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
    }
}
