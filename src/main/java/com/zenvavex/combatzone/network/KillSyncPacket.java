/*
 * Carries a single kill count as an int and passes it to GameManager.setClientKills on the main
 * thread. Encode and decode each handle just that one int.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class KillSyncPacket {
    private final int kills;

    public KillSyncPacket(int kills) { this.kills = kills; }

    public static void encode(KillSyncPacket msg, FriendlyByteBuf buf) { buf.writeInt(msg.kills); }
    public static KillSyncPacket decode(FriendlyByteBuf buf) { return new KillSyncPacket(buf.readInt()); }

    public static void handle(KillSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Each packet replaces the stored count with the received value rather than adding to it.
        ctx.get().enqueueWork(() -> GameManager.setClientKills(msg.kills));
        ctx.get().setPacketHandled(true);
    }
}
