// Stand-in for NeoForge's RenderLevelStageEvent: AfterLevel runs once the level is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.LevelRenderState;
import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState) {
        this.levelRenderState = levelRenderState;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState levelRenderState) {
            super(levelRenderState);
        }
    }
}
