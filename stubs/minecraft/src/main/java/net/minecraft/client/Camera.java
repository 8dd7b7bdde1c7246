// Stand-in for Minecraft's Camera: the view the level is drawn from (the stand-in draws none).
package net.minecraft.client;

public class Camera {
}
