/*
 * Sends one weapon pool to the client as a list of strings in weaponNbts, together with the pool's
 * index, the total number of pools and an isMatchStarting flag. The wire layout is index, total,
 * flag, an int count and then each string, and decode reads them in that order. handle passes the
 * packet to ClientPacketHandler on the client's main thread.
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

public class ArmsRacePoolPacket {
    public final List<String> weaponNbts;
    public final int poolIndex;
    public final int totalPools;
    public final boolean isMatchStarting;

    /**
     * The shorter constructor sets isMatchStarting to false.
     */
    public ArmsRacePoolPacket(List<String> weaponNbts, int poolIndex, int totalPools) {
        this(weaponNbts, poolIndex, totalPools, false);
    }

    public ArmsRacePoolPacket(List<String> weaponNbts, int poolIndex, int totalPools, boolean isMatchStarting) {
        this.weaponNbts = weaponNbts;
        this.poolIndex = poolIndex;
        this.totalPools = totalPools;
        this.isMatchStarting = isMatchStarting;
    }

    public static void encode(ArmsRacePoolPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.poolIndex);
        buf.writeInt(msg.totalPools);
        // The flag sits between the two header ints and the list count, and decode reads it at
        // that same point.
        buf.writeBoolean(msg.isMatchStarting);
        buf.writeInt(msg.weaponNbts.size());
        for (String nbt : msg.weaponNbts) {
            buf.m_130070_(nbt);
        }
    }

    public static ArmsRacePoolPacket decode(FriendlyByteBuf buf) {
        int poolIndex = buf.readInt();
        int totalPools = buf.readInt();
        boolean isMatchStarting = buf.readBoolean();
        int size = buf.readInt();
        // A received size of 0 yields an empty list, and the strings keep the order they were sent
        // in.
        List<String> nbts = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            nbts.add(buf.m_130277_());
        }
        return new ArmsRacePoolPacket(nbts, poolIndex, totalPools, isMatchStarting);
    }

    public static void handle(ArmsRacePoolPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // This runs only on the physical client. The packet is marked handled either way.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleArmsRacePoolPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
