// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeInstance> attributes) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) { this(entityId, List.copyOf(attributes)); }
}
