// Stand-in for Fabric API's LevelRenderContext: what a level render event sees.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.LevelRenderState;

public record LevelRenderContext(LevelRenderState levelState) {}
