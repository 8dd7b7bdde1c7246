// Stand-in for Minecraft's InputQuirks: platform differences in input handling.
package net.minecraft.client.input;

public final class InputQuirks {
    // Control (GLFW_MOD_CONTROL); the stand-in client is never macOS, where it would be Super.
    public static final int EDIT_SHORTCUT_KEY_MODIFIER = 2;

    private InputQuirks() {}
}
