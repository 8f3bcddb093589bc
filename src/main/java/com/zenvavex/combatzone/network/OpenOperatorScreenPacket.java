/*
 * Tells a client to open the operator screen and carries no payload, so encode writes nothing and
 * decode just returns a new instance. handle queues the work on the network context and runs the
 * client handler only on the client distribution, which keeps the client-only handler off a
 * dedicated server.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries no data. The operator screen reads the skin, coin and voice state synced by other
 * packets.
 */
public class OpenOperatorScreenPacket {
    public OpenOperatorScreenPacket() {
    }

    public static void encode(OpenOperatorScreenPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenOperatorScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenOperatorScreenPacket();
    }

    public static void handle(OpenOperatorScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenOperatorScreen(msg)));
        ctx.get().setPacketHandled(true);
    }
}
