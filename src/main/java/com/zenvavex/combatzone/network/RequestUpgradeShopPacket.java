/*
 * Asks the server to open the upgrade shop for a named arena: the arena name is the only field,
 * and on the server the handler passes it with the sending player to
 * VillageDefenseManager.handleOpenUpgradeShop on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.VillageDefenseManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestUpgradeShopPacket {
    private final String arenaName;

    public RequestUpgradeShopPacket(String arenaName) {
        this.arenaName = arenaName;
    }

    /**
     * Decode must read exactly what encode writes, in the same order; here that is one string,
     * written by m_130070_ and read back by m_130277_.
     */
    public static void encode(RequestUpgradeShopPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
    }

    public static RequestUpgradeShopPacket decode(FriendlyByteBuf buf) {
        return new RequestUpgradeShopPacket(buf.m_130277_());
    }

    public static void handle(RequestUpgradeShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                VillageDefenseManager.handleOpenUpgradeShop(msg.arenaName, player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
