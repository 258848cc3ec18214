// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (Minecraft is not served here): who runs a
// command; keeps the system messages sent back to it.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public final List<Component> messages = new ArrayList<>();

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
