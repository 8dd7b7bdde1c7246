package dev.pellatec.embersquesting.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for the client's pause flag.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("pause")
    void eq$setPause(boolean value);
}
