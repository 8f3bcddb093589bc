/*
 * Sends one player's XP value to the client, which stores it with RankManager.setClientXp keyed by
 * that player's UUID. The UUID and the XP are written and read in the same order.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.RankManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class RankSyncPacket {
    private final UUID uuid;
    private final int xp;

    public RankSyncPacket(UUID uuid, int xp) {
        // A null UUID is swapped for a random one so encode always has a UUID to write; the XP is
        // then stored under that random ID.
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
        this.xp = xp;
    }
    
    public static void encode(RankSyncPacket msg, FriendlyByteBuf buf) { 
        buf.m_130077_(msg.uuid); 
        buf.m_130130_(msg.xp); 
    }
    public static RankSyncPacket decode(FriendlyByteBuf buf) { 
        UUID uuid = buf.m_130259_(); 
        int xp = buf.m_130242_(); 
        return new RankSyncPacket(uuid, xp); 
    }
    
    public static void handle(RankSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Solo se aplica cuando el paquete llega al cliente
            if (ctx.getDirection().getReceptionSide().isClient()) {
                RankManager.setClientXp(msg.uuid, msg.xp);
            }
        });
        ctx.setPacketHandled(true);
    }
}
