// Stand-in for Minecraft's Overlay (loading overlay over the screen): only a marker type here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
