// Stand-in for Minecraft's net.minecraft.client.gui.components.toasts.ToastManager (Minecraft is not served here):
// keeps the toasts shown, oldest first; nothing is drawn.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    public final List<SystemToast> toasts = new ArrayList<>();

    public SystemToast getToast(SystemToast.SystemToastId id) {
        for (SystemToast toast : toasts) {
            if (toast.id() == id) {
                return toast;
            }
        }
        return null;
    }

    public void addToast(SystemToast toast) {
        toasts.add(toast);
    }
}
