// Stand-in for LDLib2's SceneRenderHook: only the members this mod's mixins name.
package com.lowdragmc.lowdraglib2.client.scene;

/** Runs at a fixed point of a scene's draw. */
public interface SceneRenderHook {
    void apply(SceneRenderContext context);
}
