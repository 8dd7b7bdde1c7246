// Stand-in for Minecraft's GlobalSettingsUniform: keeps the last values written to the global uniforms.
package net.minecraft.client.renderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

public class GlobalSettingsUniform implements AutoCloseable {
    private int width, height;
    private Vec3 cameraPos;

    public void update(int width, int height, double glintStrength, long gameTime, DeltaTracker delta,
            int menuBlurRadius, Vec3 cameraPos, boolean rgss) {
        this.width = width;
        this.height = height;
        this.cameraPos = cameraPos;
    }

    @Override
    public void close() {}
}
