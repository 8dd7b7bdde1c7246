// Stand-in for NeoForge's ModelData (kept beside the Minecraft stand-in, whose BlockEntity hands it out): per-block data handed to models; the stand-in carries none.
package net.neoforged.neoforge.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
