/*
 * Sends a killer's name and a weapon name to the client for the killcam, and ClientPacketHandler
 * receives the packet on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class KillcamPacket {
    public final String killerName;
    public final String weaponName;

    public KillcamPacket(String killerName, String weaponName) {
        this.killerName = killerName;
        this.weaponName = weaponName;
    }

    public static void encode(KillcamPacket msg, FriendlyByteBuf buf) {
        // The killer is written before the weapon, and decode depends on that order.
        buf.m_130070_(msg.killerName);
        buf.m_130070_(msg.weaponName);
    }

    public static KillcamPacket decode(FriendlyByteBuf buf) {
        // The arguments are evaluated left to right, so the first read fills killerName and the
        // second fills weaponName, matching encode.
        return new KillcamPacket(buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(KillcamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The handler runs only on the physical client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientPacketHandler.handleKillcamPacket(msg);
        }));
        ctx.get().setPacketHandled(true);
    }
}
