/*
 * Sends a killstreak notification to the client, made of the streak's name and a kill count.
 * ClientPacketHandler handles it on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class KillstreakNotificationPacket {
    public final String streakName;
    public final int kills;

    public KillstreakNotificationPacket(String streakName, int kills) {
        this.streakName = streakName;
        this.kills = kills;
    }

    public static void encode(KillstreakNotificationPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.streakName);
        // The kill count is written with m_130130_ after the name, and decode reads it with
        // m_130242_ in the same position.
        buf.m_130130_(msg.kills);
    }

    public static KillstreakNotificationPacket decode(FriendlyByteBuf buf) {
        // Left-to-right argument evaluation makes the name read come before the count read,
        // matching encode.
        return new KillstreakNotificationPacket(buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(KillstreakNotificationPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only on the physical client, and the packet is marked handled either
        // way.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleKillstreakNotificationPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
