/*
 * Carries one int time value across the network and stores it through
 * GameManager.setClientJoinTimer on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class JoinTimerSyncPacket {
    private final int time;

    public JoinTimerSyncPacket(int time) { this.time = time; }

    public static void encode(JoinTimerSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.time);
    }

    public static JoinTimerSyncPacket decode(FriendlyByteBuf buf) {
        return new JoinTimerSyncPacket(buf.readInt());
    }

    public static void handle(JoinTimerSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The value is applied exactly as received, after the receiving thread hands the work to
        // the main thread.
        ctx.get().enqueueWork(() -> GameManager.setClientJoinTimer(msg.time));
        ctx.get().setPacketHandled(true);
    }
}
