/*
 * Request-and-reply exchange for achievement data: this empty request, handled on the server,
 * reads the sender's progress map and unlocked achievements from AchievementManager and answers
 * with an AchievementSyncPacket sent to that player alone.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.AchievementManager;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class RequestAchievementSyncPacket {

    public RequestAchievementSyncPacket() {
    }

    public static void encode(RequestAchievementSyncPacket msg, FriendlyByteBuf buf) {
    }

    public static RequestAchievementSyncPacket decode(FriendlyByteBuf buf) {
        return new RequestAchievementSyncPacket();
    }

    public static void handle(RequestAchievementSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The lookup and reply are queued rather than run inline, so AchievementManager is read on
        // the main thread; setPacketHandled is called right after queuing.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to reply to, so nothing is sent.
            if (player != null) {
                Map<String, Integer> playerProgress = AchievementManager.getProgressMap(player.m_20148_());
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                    new AchievementSyncPacket(playerProgress, AchievementManager.getUnlockedAchievements(player.m_20148_())));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
