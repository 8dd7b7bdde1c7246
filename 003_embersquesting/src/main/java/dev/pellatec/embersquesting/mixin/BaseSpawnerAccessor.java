/*
 * Mixin accessor with setters for a BaseSpawner's spin and oSpin fields; it only writes them and
 * never reads them.
 */
package dev.pellatec.embersquesting.mixin;

import net.minecraft.world.level.BaseSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BaseSpawner.class)
public interface BaseSpawnerAccessor {
    @Accessor("spin")
    void eq$setSpin(double value);

    @Accessor("oSpin")
    void eq$setOSpin(double value);
}
