// Stand-in for Minecraft's StructureTemplate: copies a box of blocks (with block entity data) and entities, and saves it in the structure file layout.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class StructureTemplate {
    /**
     * Fixed number; Minecraft stamps the running game's current data version.
     */
    private static final int DATA_VERSION = 4671;
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private final List<StructureEntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** Copies the non-air blocks of the box at {@code origin}, and when asked the entities in it but players. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, List<Block> toIgnore) {
        this.size = size;
        blocks.clear();
        for (int x = 0; x < size.getX(); x++) for (int y = 0; y < size.getY(); y++) for (int z = 0; z < size.getZ(); z++) {
            BlockPos at = origin.offset(x, y, z);
            BlockState state = level.getBlockState(at);
            // Skips air too; Minecraft saves air blocks and drops only the listed blocks.
            if (state.isAir() || toIgnore.contains(state.getBlock())) continue;
            BlockEntity entity = level.getBlockEntity(at);
            CompoundTag nbt = null;
            if (entity != null) {
                nbt = entity.saveWithoutMetadata(level.registryAccess());
                if (entity.getType() != null) nbt.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())));
            }
            // Kept in scan order; Minecraft sorts full blocks, then other blocks, then block
            // entities.
            blocks.add(new StructureBlockInfo(new BlockPos(x, y, z), state, nbt));
        }
        entities.clear();
        if (!withEntities) return;
        AABB box = AABB.encapsulatingFullBlocks(origin, origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        for (Entity entity : level.getEntities(null, box, e -> !(e instanceof Player))) {
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            entity.saveWithoutId(out);
            CompoundTag nbt = out.buildResult();
            nbt.putString("id", EntityType.getKey(entity.getType()).toString());
            entities.add(new StructureEntityInfo(entity.position().subtract(Vec3.atLowerCornerOf(origin)),
                    entity.blockPosition().subtract(origin), nbt));
        }
    }

    /** {size, palette: [{Name, Properties}], blocks: [{pos, state, nbt?}], entities, DataVersion}. */
    public CompoundTag save(CompoundTag tag) {
        // One palette only; Minecraft writes a palettes list when a template has several.
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.indexOf(info.state());
            if (index < 0) {
                index = palette.size();
                palette.add(info.state());
            }
            CompoundTag entry = new CompoundTag();
            entry.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", index);
            if (info.nbt() != null) entry.put("nbt", info.nbt());
            blockList.add(entry);
        }
        ListTag paletteList = new ListTag();
        for (BlockState state : palette) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            if (!state.getProperties().isEmpty()) {
                CompoundTag properties = new CompoundTag();
                state.getValues().forEach(v -> properties.putString(v.property().getName(), v.valueName()));
                entry.put("Properties", properties);
            }
            paletteList.add(entry);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", paletteList);
        tag.put("blocks", blockList);
        ListTag entityList = new ListTag();
        for (StructureEntityInfo info : entities) {
            CompoundTag entry = new CompoundTag();
            ListTag pos = new ListTag();
            for (double v : new double[] {info.pos().x, info.pos().y, info.pos().z}) pos.add(DoubleTag.valueOf(v));
            entry.put("pos", pos);
            entry.put("blockPos", ints(info.blockPos().getX(), info.blockPos().getY(), info.blockPos().getZ()));
            entry.put("nbt", info.nbt());
            entityList.add(entry);
        }
        tag.put("entities", entityList);
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {}
}
