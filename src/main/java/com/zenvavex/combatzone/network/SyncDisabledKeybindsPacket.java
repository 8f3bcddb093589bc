/*
 * Sends the server's disabled keybind names to a client, whose handler applies them on the queued
 * client thread and only on the client distribution. encode writes a count and then each string,
 * and decode reads that count and rebuilds the list in the same order. An empty list travels as a
 * lone count of 0.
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

/**
 * Carries the server's list of disabled keybind names. decode reads the count, then that many
 * strings, in the encoded order.
 */
public class SyncDisabledKeybindsPacket {
    public final List<String> disabledKeys;

    public SyncDisabledKeybindsPacket(List<String> disabledKeys) {
        this.disabledKeys = disabledKeys;
    }

    public static void encode(SyncDisabledKeybindsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.disabledKeys.size());
        for (String key : msg.disabledKeys) {
            buf.m_130070_(key);
        }
    }

    public static SyncDisabledKeybindsPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // decode builds a new list, so the received packet holds its own list rather than the
        // sender's.
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            keys.add(buf.m_130277_());
        }
        return new SyncDisabledKeybindsPacket(keys);
    }

    public static void handle(SyncDisabledKeybindsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleSyncDisabledKeybindsPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
