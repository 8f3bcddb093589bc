// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** The player's connection: every packet sent is received by the player (ServerPlayer.receive). */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    /** send */
    public void m_9829_(Packet<?> p) { player.receive(p); }
}
