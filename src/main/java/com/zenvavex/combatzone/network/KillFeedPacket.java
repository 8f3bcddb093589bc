/*
 * Sends one kill feed message string to the client, where ClientPacketHandler receives the packet
 * on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class KillFeedPacket {
    public final String message;

    public KillFeedPacket(String message) {
        this.message = message;
    }

    public static void encode(KillFeedPacket msg, FriendlyByteBuf buf) {
        // The message is the entire payload and must be read back by m_130277_ in decode.
        buf.m_130070_(msg.message);
    }

    public static KillFeedPacket decode(FriendlyByteBuf buf) {
        return new KillFeedPacket(buf.m_130277_());
    }

    public static void handle(KillFeedPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Off the physical client the handler is skipped, but setPacketHandled still runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleKillFeedPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
