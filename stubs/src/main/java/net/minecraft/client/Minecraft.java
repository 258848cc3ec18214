// Stand-in for Minecraft's net.minecraft.client.Minecraft (Minecraft is not served here): the client singleton,
// null until the host creates it with its local player and client level. Holds the open screen, the font, the
// (no-op) GUI, options, window size, toasts, sounds, the connection and the frame's delta tracker; tick() runs one
// client tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    /** 854x480 (vanilla's default window) at GUI scale 2; the handle is a token, no GLFW window exists. */
    private final Window window = new Window(1L, 854, 480, 2);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final ToastManager toastManager = new ToastManager();
    private final SoundManager soundManager = new SoundManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ClientPacketListener connection = new ClientPacketListener();

    private Minecraft(LocalPlayer player, ClientLevel level) {
        this.player = player;
        this.level = level;
    }

    /** The host's start of the client (one per JVM at a time; a new call replaces the previous client). */
    public static Minecraft create(LocalPlayer player, ClientLevel level) {
        instance = new Minecraft(player, level);
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * As vanilla: the old screen is told it is removed, then the new one is sized to the GUI and built. The new
     * screen is current before removed() runs: payloads travel at once here, so an answer that removed() provokes
     * already sees the new screen, as it would after vanilla's network delay.
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) {
            old.removed();
        }
        if (next != null && screen == next) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick as vanilla runs it for the mod: the open screen ticks, then NeoForge posts ClientTickEvent.Post. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }
}
