/*
 * Sends a victim's name to the client for a kill notification, and ClientPacketHandler handles it
 * on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class KillNotificationPacket {
    public final String victimName;

    public KillNotificationPacket(String victimName) {
        this.victimName = victimName;
    }

    public static void encode(KillNotificationPacket msg, FriendlyByteBuf buf) {
        // The single value written with m_130070_ pairs with the single m_130277_ read in decode.
        buf.m_130070_(msg.victimName);
    }

    public static KillNotificationPacket decode(FriendlyByteBuf buf) {
        return new KillNotificationPacket(buf.m_130277_());
    }

    public static void handle(KillNotificationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Work is queued for the main thread and runs only on the physical client. The packet is
        // marked handled right after queuing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleKillNotificationPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
