// Stand-in for Minecraft's Advancement: its display and its criteria names.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

public record Advancement(Optional<DisplayInfo> display, Set<String> criteria) {}
