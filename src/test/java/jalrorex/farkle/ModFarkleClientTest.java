/*
 * Boots the example host, adds a player and attaches a client to it, then takes the config screen
 * factory the mod container holds as a custom extension and checks that it builds a
 * ConfigurationScreen.
 */
package jalrorex.farkle;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import jalrorex.farkle.example.FarkleExample;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

/** Job 25: the client mod registers its config screen factory with the container. */
class ModFarkleClientTest {
    @Test
    void containerBuildsTheConfigScreen() {
        FarkleExample.Host host = FarkleExample.boot();
        ServerPlayer ana = host.addPlayer("Ana", 9650.5, 64, 0);
        host.attachClient(ana);   // screens belong to a running client
        ModContainer container = host.mod().container();
        // orElseThrow fails the test with NoSuchElementException when no factory is registered,
        // before the type check runs.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(container, null));
    }
}
