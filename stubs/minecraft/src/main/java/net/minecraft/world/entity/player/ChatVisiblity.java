// Stand-in for Minecraft's ChatVisiblity (sic).
package net.minecraft.world.entity.player;

public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
