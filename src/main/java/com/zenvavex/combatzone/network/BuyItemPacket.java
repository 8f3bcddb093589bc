/*
 * Sends an arena name and a shop slot index to the server, where the sending player's purchase is
 * handed to VillageDefenseManager.handleBuy. The two values are written and read in the same
 * order: name first, then index.
 */
package com.zenvavex.combatzone.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BuyItemPacket {
    private final String arenaName;
    private final int slotIndex;

    public BuyItemPacket(String arenaName, int slotIndex) {
        this.arenaName = arenaName;
        this.slotIndex = slotIndex;
    }

    public static void encode(BuyItemPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.writeInt(msg.slotIndex);
    }

    public static BuyItemPacket decode(FriendlyByteBuf buf) {
        return new BuyItemPacket(buf.m_130277_(), buf.readInt());
    }

    public static void handle(BuyItemPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is looked up inside the queued task, on the main thread. When there is no
        // sending player, the packet is dropped and nothing is bought.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The slot index goes through exactly as the client sent it.
            if (player != null) com.zenvavex.combatzone.game.VillageDefenseManager.handleBuy(msg.arenaName, player, msg.slotIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
