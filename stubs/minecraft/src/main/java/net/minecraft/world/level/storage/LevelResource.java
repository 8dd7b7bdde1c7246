// Stand-in for Minecraft's LevelResource: named places inside a world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
}
