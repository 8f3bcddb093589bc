// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
