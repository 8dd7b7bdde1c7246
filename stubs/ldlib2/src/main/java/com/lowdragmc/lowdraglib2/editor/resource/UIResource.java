// Stand-in for LDLib2's UIResource: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.resource;

import com.lowdragmc.lowdraglib2.gui.ui.UITemplate;

/** The editor's UI template resources. */
public class UIResource {
    public static final UIResource INSTANCE = new UIResource();

    private final ResourceInstance<UITemplate> instance = new ResourceInstance<>();

    public ResourceInstance<UITemplate> getResourceInstance() {
        return instance;
    }
}
