/*
 * Empty request for the arena list: handle queues GameManager.sendArenaList on the main thread and
 * passes it whatever getSender returns.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class RequestArenaListPacket {

    public RequestArenaListPacket() {}

    public static void encode(RequestArenaListPacket msg, FriendlyByteBuf buf) {}

    public static RequestArenaListPacket decode(FriendlyByteBuf buf) {
        return new RequestArenaListPacket();
    }

    public static void handle(RequestArenaListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Building and sending the reply happen entirely inside GameManager, since this packet
        // carries no data of its own.
        ctx.get().enqueueWork(() ->
                GameManager.sendArenaList(ctx.get().getSender())
        );
        ctx.get().setPacketHandled(true);
    }
}
