// Stand-in for Minecraft's BannerBlock: a standing banner of one dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

import java.util.EnumMap;
import java.util.Map;

/**
 * No rotation property here, unlike Minecraft's standing banner.
 */
public class BannerBlock extends Block {
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);

    public BannerBlock(DyeColor color, Properties properties) {
        super(properties);
        BY_COLOR.put(color, this);
    }

    public static Block byColor(DyeColor color) { return BY_COLOR.getOrDefault(color, Blocks.BANNER.white()); }
}
