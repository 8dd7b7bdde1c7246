// Stand-in for Minecraft's BaseSpawner: the spawned type and the spinning display entity.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public class BaseSpawner {
    private double spin, oSpin;
    private EntityType<?> type;
    private Entity displayEntity;

    /**
     * Spin never changes here, so this stays 0; Minecraft's spawner advances it in its client
     * tick.
     */
    public double getSpin() { return spin; }
    public void setEntityId(EntityType<?> type) {
        this.type = type;
        displayEntity = null;
    }
    public @Nullable Entity getOrCreateDisplayEntity(Level level, BlockPos pos) {
        if (displayEntity == null && type != null) displayEntity = type.create(level, EntitySpawnReason.SPAWNER);
        return displayEntity;
    }
}
