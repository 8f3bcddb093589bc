/*
 * Sends a player's achievement state over the network: a map of progress counts and a set of
 * unlocked names. The wire layout is an int count followed by that many progress pairs, then an
 * int count followed by that many unlocked names, and encode and decode must keep that order.
 * handle runs the update on the main thread and passes the packet to ClientPacketHandler only on
 * the physical client.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AchievementSyncPacket {
    public final Map<String, Integer> progress;
    public final Set<String> unlocked;

    public AchievementSyncPacket(Map<String, Integer> progress, Set<String> unlocked) {
        this.progress = progress;
        this.unlocked = unlocked;
    }

    /**
     * Each progress key is written with m_130070_ and then its int value, a pairing that decode
     * reads back in the same order. An empty map and an empty set encode as just two zero counts.
     */
    public static void encode(AchievementSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.progress.size());
        msg.progress.forEach((k, v) -> {
            buf.m_130070_(k);
            buf.writeInt(v);
        });
        buf.writeInt(msg.unlocked.size());
        msg.unlocked.forEach(buf::m_130070_);
    }

    public static AchievementSyncPacket decode(FriendlyByteBuf buf) {
        Map<String, Integer> progress = new HashMap<>();
        int pSize = buf.readInt();
        for (int i = 0; i < pSize; i++) {
            // The key is read before the value because Java evaluates arguments left to right,
            // which mirrors the order in encode.
            progress.put(buf.m_130277_(), buf.readInt());
        }
        Set<String> unlocked = new HashSet<>();
        int uSize = buf.readInt();
        for (int i = 0; i < uSize; i++) {
            unlocked.add(buf.m_130277_());
        }
        return new AchievementSyncPacket(progress, unlocked);
    }

    public static void handle(AchievementSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the work off the network thread, and the nested DistExecutor supplier
        // keeps the client-only handler from being reached on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleAchievementSyncPacket(msg);
        }));
        // The packet is marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
