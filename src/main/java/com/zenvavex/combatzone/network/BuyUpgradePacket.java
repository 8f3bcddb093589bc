/*
 * Sends an arena name and an upgrade type string to the server, which passes the sending player's
 * request to VillageDefenseManager.handleBuyUpgrade. Both strings are written and read in the same
 * order: arena first, then upgrade type.
 */
package com.zenvavex.combatzone.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BuyUpgradePacket {
    private final String arenaName;
    private final String upgradeType;

    public BuyUpgradePacket(String arenaName, String upgradeType) {
        this.arenaName = arenaName;
        this.upgradeType = upgradeType;
    }

    public static void encode(BuyUpgradePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130070_(msg.upgradeType);
    }

    public static BuyUpgradePacket decode(FriendlyByteBuf buf) {
        return new BuyUpgradePacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(BuyUpgradePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the main thread. It returns without doing anything when the packet has
        // no sending player, so handleBuyUpgrade never receives a null player.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) com.zenvavex.combatzone.game.VillageDefenseManager.handleBuyUpgrade(msg.arenaName, player, msg.upgradeType);
        });
        ctx.get().setPacketHandled(true);
    }
}
