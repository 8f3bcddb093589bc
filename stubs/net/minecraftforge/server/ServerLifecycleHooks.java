// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Stand-in: called by the MinecraftServer the host creates. */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
