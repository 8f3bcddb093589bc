/*
 * Asks the server to move points in a named arena from the sending player to a player named in the
 * packet, through VillageDefenseManager.transferPoints. The giving player is never read from the
 * buffer; it comes from the network context, so the packet names only the target. Fields are
 * written as arena, target name, amount and read back in that order.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.VillageDefenseManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class TransferPointsPacket {
    public final String arenaName;
    public final String targetPlayerName;
    public final int amount;

    public TransferPointsPacket(String arenaName, String targetPlayerName, int amount) {
        this.arenaName = arenaName;
        this.targetPlayerName = targetPlayerName;
        this.amount = amount;
    }

    public static void encode(TransferPointsPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130070_(msg.targetPlayerName);
        buf.writeInt(msg.amount);
    }

    public static TransferPointsPacket decode(FriendlyByteBuf buf) {
        return new TransferPointsPacket(buf.m_130277_(), buf.m_130277_(), buf.readInt());
    }

    public static void handle(TransferPointsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) {
                // The target is passed as a name string, and amount is not checked here, so zero
                // or negative values reach transferPoints exactly as they were sent.
                VillageDefenseManager.transferPoints(msg.arenaName, sender, msg.targetPlayerName, msg.amount);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
