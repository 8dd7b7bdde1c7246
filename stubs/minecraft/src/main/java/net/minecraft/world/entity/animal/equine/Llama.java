// Stand-in for Minecraft's Llama.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import java.util.Locale;

/**
 * Extends AbstractHorse directly, where vanilla puts AbstractChestedHorse in between.
 */
public class Llama extends AbstractHorse {
    public Llama(EntityType<? extends Llama> type, Level level) { super(type, level); }

    public enum Variant implements StringRepresentable {
        CREAMY, WHITE, BROWN, GRAY;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
