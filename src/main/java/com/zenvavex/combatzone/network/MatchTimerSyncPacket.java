/*
 * Sends a match's remaining time as one int, which decode reads back and handle queues onto the
 * game thread to store through GameManager.setClientMatchTime.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class MatchTimerSyncPacket {
    private final int remainingTime;

    public MatchTimerSyncPacket(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    public static void encode(MatchTimerSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.remainingTime);
    }

    public static MatchTimerSyncPacket decode(FriendlyByteBuf buf) {
        return new MatchTimerSyncPacket(buf.readInt());
    }

    public static void handle(MatchTimerSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The update is queued rather than run here, so GameManager is changed on the main game
        // thread and not on the network thread.
        ctx.get().enqueueWork(() -> {
            GameManager.setClientMatchTime(msg.remainingTime);
        });
        ctx.get().setPacketHandled(true);
    }
}
