/*
 * Opens the ATM screen on the client through ClientPacketHandler.handleOpenAtmPacket, passing an
 * arena name, the playerPoints value and a list of receiver names. The wire order is the arena
 * string, the points as an int, an int receiver count and then each receiver name, and decode
 * reads them in that order.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenAtmPacket {
    public final String arenaName;
    public final int playerPoints;
    public final List<String> receivers;

    public OpenAtmPacket(String arenaName, int playerPoints, List<String> receivers) {
        this.arenaName = arenaName;
        this.playerPoints = playerPoints;
        this.receivers = receivers;
    }

    public static void encode(OpenAtmPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.writeInt(msg.playerPoints);
        buf.writeInt(msg.receivers.size());
        for (String r : msg.receivers) buf.m_130070_(r);
    }

    public static OpenAtmPacket decode(FriendlyByteBuf buf) {
        String arenaName = buf.m_130277_();
        int points = buf.readInt();
        int size = buf.readInt();
        // Receivers keep their order because the list is rebuilt in read order. An empty list goes
        // over as a zero count.
        List<String> receivers = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            receivers.add(buf.m_130277_());
        }
        return new OpenAtmPacket(arenaName, points, receivers);
    }

    public static void handle(OpenAtmPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // As in the other packets, the call runs on the main thread and only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenAtmPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
