// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for the frame.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float boundingBoxWidth, boundingBoxHeight;
    public int lightCoords = 15728880;
    public int outlineColor;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
}
