// Stand-in for Create's HeatCondition: the heat a processing recipe needs.
package com.simibubi.create.content.processing.recipe;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock.HeatLevel;

public enum HeatCondition {
    NONE, HEATED, SUPERHEATED;

    /** Whether a burner at this level gives enough heat: heated takes any lit burner, superheated a seething one. */
    public boolean testBlazeBurner(HeatLevel level) {
        return switch (this) {
            case NONE -> true;
            case HEATED -> level != HeatLevel.NONE && level != HeatLevel.SMOULDERING;
            case SUPERHEATED -> level == HeatLevel.SEETHING;
        };
    }
}
