// Stand-in for Minecraft's SystemToast: a titled message toast, one per id when updated.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    public final SystemToastId id;
    public Component title;
    public Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        // Minecraft's reset of an existing toast also restarts how long it stays shown; here only
        // the title and message change.
        SystemToast old = manager.getToast(id);
        if (old == null) add(manager, id, title, message);
        else { old.title = title; old.message = message; }
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
