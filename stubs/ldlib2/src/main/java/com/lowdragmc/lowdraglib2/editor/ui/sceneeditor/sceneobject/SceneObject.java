// Stand-in for LDLib2's SceneObject: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject;

import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.SceneEditor;
import org.jetbrains.annotations.Nullable;

/** An object placed in a scene editor. */
public class SceneObject {
    @Nullable private SceneEditor scene;

    @Nullable
    public SceneEditor getScene() {
        return scene;
    }

    public void setScene(@Nullable SceneEditor scene) {
        this.scene = scene;
    }
}
