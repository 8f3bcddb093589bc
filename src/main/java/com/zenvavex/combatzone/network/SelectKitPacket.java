/*
 * Carries a kit choice from client to server: the kit name is the single string field, and the
 * handler hands it with the sending player to GameManager.selectKit on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectKitPacket {
    private final String kitName;

    public SelectKitPacket(String kitName) {
        this.kitName = kitName;
    }

    public static void encode(SelectKitPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.kitName);
    }

    public static SelectKitPacket decode(FriendlyByteBuf buf) {
        return new SelectKitPacket(buf.m_130277_());
    }

    public static void handle(SelectKitPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to give the kit to, so the request is
            // dropped; the name is passed on exactly as received.
            if (player != null) {
                GameManager.selectKit(player, msg.kitName);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
