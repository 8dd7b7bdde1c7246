// Stand-in for LDLib2's SceneRenderContext: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.scene;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** What a scene render pass is given: its renderer, the camera and where draws are submitted. */
public record SceneRenderContext(WorldSceneRenderer renderer, CameraRenderState cameraState, SubmitNodeCollector submitStorage) {
}
