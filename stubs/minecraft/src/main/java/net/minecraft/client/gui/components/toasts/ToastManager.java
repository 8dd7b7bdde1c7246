// Stand-in for Minecraft's ToastManager: keeps the toasts shown, drawing none.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    public final List<SystemToast> toasts = new ArrayList<>();

    public void addToast(SystemToast toast) { toasts.add(toast); }

    public SystemToast getToast(SystemToast.SystemToastId id) {
        for (SystemToast t : toasts) if (t.id == id) return t;
        return null;
    }
}
