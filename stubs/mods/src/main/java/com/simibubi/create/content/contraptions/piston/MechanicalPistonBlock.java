// Stand-in for Create's MechanicalPistonBlock: its state property and its extension poles.
package com.simibubi.create.content.contraptions.piston;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class MechanicalPistonBlock {
    public static final EnumProperty<PistonState> STATE = EnumProperty.create("state", PistonState.class);
    private static final Identifier POLE = Identifier.fromNamespaceAndPath("create", "piston_extension_pole");

    private MechanicalPistonBlock() {
    }

    public static boolean isExtensionPole(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(POLE);
    }

    public enum PistonState implements StringRepresentable {
        RETRACTED, MOVING, EXTENDED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
