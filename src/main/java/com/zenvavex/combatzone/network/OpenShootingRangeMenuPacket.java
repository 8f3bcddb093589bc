/*
 * Tells the receiving side to open ShootingRangeScreen for a range id with a list of item strings.
 * The list travels as a count followed by each entry, and decode rebuilds it in order into a new
 * ArrayList.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ShootingRangeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenShootingRangeMenuPacket {
    public final int rangeId;
    public final List<String> itemNbts;

    public OpenShootingRangeMenuPacket(int rangeId, List<String> itemNbts) {
        this.rangeId = rangeId;
        // itemNbts must not be null, because encode calls size() on it.
        this.itemNbts = itemNbts;
    }

    public static void encode(OpenShootingRangeMenuPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.rangeId);
        // The count goes before the entries so decode knows how many strings to read; for example
        // ["a","b"] is sent as 2, then the two strings.
        buf.writeInt(msg.itemNbts.size());
        for (String nbt : msg.itemNbts) {
            buf.m_130070_(nbt);
        }
    }

    public static OpenShootingRangeMenuPacket decode(FriendlyByteBuf buf) {
        int rangeId = buf.readInt();
        int size = buf.readInt();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(buf.m_130277_());
        }
        return new OpenShootingRangeMenuPacket(rangeId, list);
    }

    public static void handle(OpenShootingRangeMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ShootingRangeScreen.open(msg.rangeId, msg.itemNbts));
        ctx.get().setPacketHandled(true);
    }
}
