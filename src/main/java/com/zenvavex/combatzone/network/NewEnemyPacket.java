/*
 * Sends an enemy's type id, name and four float stats, which handle passes on to
 * GameManager.handleNewEnemyPacket only when the packet is received on the client. encode and
 * decode must keep the same field order: the two strings through m_130070_ and m_130277_, then
 * health, damage, armor and speed as floats.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class NewEnemyPacket {
    private final String entityTypeId;
    private final String name;
    private final float health;
    private final float damage;
    private final float armor;
    private final float speed;

    public NewEnemyPacket(String entityTypeId, String name, float health, float damage, float armor, float speed) {
        // Null ids and names are replaced with empty strings, so encode always has a non-null
        // value to write.
        this.entityTypeId = entityTypeId != null ? entityTypeId : "";
        this.name = name != null ? name : "";
        this.health = health;
        this.damage = damage;
        this.armor = armor;
        this.speed = speed;
    }

    public static void encode(NewEnemyPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.entityTypeId);
        buf.m_130070_(msg.name);
        buf.writeFloat(msg.health);
        buf.writeFloat(msg.damage);
        buf.writeFloat(msg.armor);
        buf.writeFloat(msg.speed);
    }

    public static NewEnemyPacket decode(FriendlyByteBuf buf) {
        return new NewEnemyPacket(
                buf.m_130277_(),
                buf.m_130277_(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat()
        );
    }

    public static void handle(NewEnemyPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        // The context is fetched once and reused, both inside the queued work and for marking the
        // packet handled.
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // The side check stops a copy received on the server from reaching the client-only
            // GameManager handler.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                GameManager.handleNewEnemyPacket(msg.entityTypeId, msg.name, msg.health, msg.damage, msg.armor, msg.speed);
            }
        });
        ctx.setPacketHandled(true);
    }
}
