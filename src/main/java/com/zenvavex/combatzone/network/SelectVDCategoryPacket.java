/*
 * Sends an arena name and a category name from a client so the server can pass the pair, with the
 * sending player, to VillageDefenseManager.handleCategorySelect. Encode writes the arena name
 * before the category name and decode reads them in that same order, so the two methods must stay
 * in step.
 */
package com.zenvavex.combatzone.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectVDCategoryPacket {
    private final String arenaName;
    private final String categoryName;

    public SelectVDCategoryPacket(String arenaName, String categoryName) {
        this.arenaName = arenaName;
        this.categoryName = categoryName;
    }

    public static void encode(SelectVDCategoryPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130070_(msg.categoryName);
    }

    public static SelectVDCategoryPacket decode(FriendlyByteBuf buf) {
        return new SelectVDCategoryPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(SelectVDCategoryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // This runs in the queued main-thread task. A null sender means no server player is
        // attached to the context, and nothing is done.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                com.zenvavex.combatzone.game.VillageDefenseManager.handleCategorySelect(msg.arenaName, player, msg.categoryName);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
