// Stand-in for Minecraft's copper item families: the items of each weathering stage.
package net.minecraft.world.item;

public record WeatheringCopperItems(Stages weathering) {
    public record Stages(Item unaffected) {}
}
