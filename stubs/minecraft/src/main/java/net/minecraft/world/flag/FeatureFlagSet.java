// Stand-in for Minecraft's FeatureFlagSet: which experimental features are on.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
}
