// Stand-in for LDLib2's ModularUIClientAccess: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import java.nio.file.Path;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public final class ModularUIClientAccess {
    private ModularUIClientAccess() {
    }

    public static ModularUI.Widget getWidget(ModularUI ui) {
        return ui.widget();
    }

    /** Files dropped on the UI go to the hovered element as a "fileDrop" event. */
    public static void onFilesDrop(ModularUI ui, List<Path> files, @Nullable UISurface surface) {
        var event = new FileDropEvent(files);
        ui.dispatch(event);
    }

    public static final class FileDropEvent extends UIEvent {
        public final List<Path> files;

        FileDropEvent(List<Path> files) {
            super("fileDrop");
            this.files = files;
        }
    }
}
