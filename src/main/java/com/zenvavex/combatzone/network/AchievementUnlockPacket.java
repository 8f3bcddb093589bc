/*
 * Sends one achievement name to the client, where ClientPacketHandler receives the packet on the
 * main thread. The whole payload is that single value, written with m_130070_ and read back with
 * m_130277_.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class AchievementUnlockPacket {
    public final String achievementName;

    public AchievementUnlockPacket(String achievementName) {
        this.achievementName = achievementName;
    }

    public static void encode(AchievementUnlockPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.achievementName);
    }

    public static AchievementUnlockPacket decode(FriendlyByteBuf buf) {
        return new AchievementUnlockPacket(buf.m_130277_());
    }

    public static void handle(AchievementUnlockPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only when the physical side is the client. On a dedicated server the
        // queued task does nothing, yet the packet is still marked handled.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleAchievementUnlockPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
