// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.SystemToast (Minecraft is not served here):
// a toast's id and title; addOrUpdate replaces the title of the toast with the same id, as vanilla does (the
// message is not kept: nothing reads it).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;

    public SystemToast(SystemToastId id, Component title) {
        this.id = id;
        this.title = title;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast toast = manager.getToast(id);
        if (toast == null) {
            manager.addToast(new SystemToast(id, title));
        } else {
            toast.title = title;
        }
    }

    public SystemToastId id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public static class SystemToastId {
    }
}
