// Stand-in for Create's BeltSlope: how a belt block is tilted.
package com.simibubi.create.content.kinetics.belt;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum BeltSlope implements StringRepresentable {
    HORIZONTAL, UPWARD, DOWNWARD, VERTICAL, SIDEWAYS;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
