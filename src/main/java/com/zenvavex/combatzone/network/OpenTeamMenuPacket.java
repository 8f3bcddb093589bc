/*
 * Empty message that opens the team screen: encode writes nothing, decode builds a fresh instance,
 * and handle queues TeamScreen.open() onto the main thread before marking the packet handled.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.TeamScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenTeamMenuPacket {

    public static void encode(OpenTeamMenuPacket msg, FriendlyByteBuf buf) {}

    public static OpenTeamMenuPacket decode(FriendlyByteBuf buf) {
        return new OpenTeamMenuPacket();
    }

    public static void handle(OpenTeamMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> TeamScreen.open());
        ctx.get().setPacketHandled(true);
    }
}
