// Stand-in for Minecraft's DragonFlightHistory: the dragon's recent heights and yaws, newest first.
package net.minecraft.world.entity.boss.enderdragon;

public class DragonFlightHistory {
    private final double[] y = new double[64];
    private final float[] yRot = new float[64];
    private int head = -1;

    public void record(double y, float yRot) {
        head = (head + 1) % this.y.length;
        this.y[head] = y;
        this.yRot[head] = yRot;
    }
}
