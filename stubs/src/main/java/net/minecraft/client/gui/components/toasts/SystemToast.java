// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.SystemToast (Minecraft is not served here):
// a toast's id, title and message; addOrUpdate replaces the text of the toast with the same id, as vanilla does.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast toast = manager.getToast(id);
        if (toast == null) {
            manager.addToast(new SystemToast(id, title, message));
        } else {
            toast.title = title;
            toast.message = message;
        }
    }

    public SystemToastId id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public Component message() {
        return message;
    }

    public static class SystemToastId {
    }
}
