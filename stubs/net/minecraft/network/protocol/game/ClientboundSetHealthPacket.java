// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health, int food, float saturation) implements Packet<ClientGamePacketListener> {
}
