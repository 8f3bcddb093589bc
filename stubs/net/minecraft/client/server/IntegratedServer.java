// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The single-player server, run in the client's process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path root) { super(root); }
}
