/*
 * Carries a boss's type id, name and four float stats over the network to the client. encode and
 * decode must write and read the fields in the same order, and handle passes a decorated name plus
 * the stats to GameManager only when the packet arrives client-side.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class BossIntroPacket {
    private final int bossEntityId;
    private final String typeId;
    private final String name;
    private final float health, damage, armor, speed;

    public BossIntroPacket(int bossEntityId, String typeId, String name, float health, float damage, float armor, float speed) {
        this.bossEntityId = bossEntityId;
        this.typeId = typeId;
        this.name = name;
        this.health = health;
        this.damage = damage;
        this.armor = armor;
        this.speed = speed;
    }

    /**
     * The write order here is the wire format, so changing it without changing decode breaks every
     * packet.
     */
    public static void encode(BossIntroPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.bossEntityId);
        buf.m_130070_(msg.typeId);
        buf.m_130070_(msg.name);
        buf.writeFloat(msg.health);
        buf.writeFloat(msg.damage);
        buf.writeFloat(msg.armor);
        buf.writeFloat(msg.speed);
    }

    public static BossIntroPacket decode(FriendlyByteBuf buf) {
        // Arguments are read in encode's order, so the first string read is typeId and the second
        // is name.
        return new BossIntroPacket(
                buf.readInt(), 
                buf.m_130277_(),
                buf.m_130277_(), 
                buf.readFloat(), 
                buf.readFloat(), 
                buf.readFloat(), 
                buf.readFloat()
        );
    }

    public static void handle(BossIntroPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();

        // Queued work runs on the game thread rather than the network thread.
        ctx.enqueueWork(() -> {
            // On any other reception side the queued task does nothing.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                // The name is wrapped in chat formatting codes before being forwarded.
                String formattedName = "§4§k||§r §c§l" + msg.name + " §4§k||§r";

                GameManager.handleNewEnemyPacket(
                        msg.typeId, 
                        formattedName,
                        msg.health, 
                        msg.damage, 
                        msg.armor, 
                        msg.speed
                );
            }
        });

        // The packet is marked handled right away, before the queued task has run.
        ctx.setPacketHandled(true);
    }
}
