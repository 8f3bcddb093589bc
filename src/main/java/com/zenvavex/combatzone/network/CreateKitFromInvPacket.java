/*
 * Asks the server to save a kit, built from the sending player's inventory, under a map name and a
 * kit name. It then reopens the admin kit menu for that player. The two names are written and read
 * in the same order: map, then kit.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class CreateKitFromInvPacket {
    private final String mapName;
    private final String kitName;

    public CreateKitFromInvPacket(String mapName, String kitName) {
        this.mapName = mapName;
        this.kitName = kitName;
    }

    public static void encode(CreateKitFromInvPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.mapName);
        buf.m_130070_(msg.kitName);
    }

    public static CreateKitFromInvPacket decode(FriendlyByteBuf buf) {
        return new CreateKitFromInvPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(CreateKitFromInvPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            // Both steps need a sending player for whom m_20310_(2) holds. Any other sender is
            // ignored without any response.
            if (p != null && p.m_20310_(2)) {
                GameManager.createKitFromInv(p, msg.mapName, msg.kitName);
                // The menu is reopened after the kit is created, so it is built from the updated
                // kit state.
                GameManager.openAdminKitMenu(p);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
