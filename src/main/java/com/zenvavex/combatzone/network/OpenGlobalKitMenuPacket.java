/*
 * Passes three JSON strings and a long protectionExpiry value to the client for the menu handled
 * by ClientPacketHandler.handleOpenGlobalKitMenuPacket. Structure stays inside the JSON text, so
 * this class only moves the strings and never parses them.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenGlobalKitMenuPacket {
    public final String kitKillsJson;
    public final String globalKitsJson;
    public final String savedLoadoutsJson;
    public final long protectionExpiry;

    public OpenGlobalKitMenuPacket(String kitKillsJson, String globalKitsJson, String savedLoadoutsJson, long protectionExpiry) {
        this.kitKillsJson = kitKillsJson;
        this.globalKitsJson = globalKitsJson;
        this.savedLoadoutsJson = savedLoadoutsJson;
        this.protectionExpiry = protectionExpiry;
    }

    public static void encode(OpenGlobalKitMenuPacket msg, FriendlyByteBuf buf) {
        // Each string is written with m_130072_ and read with m_130136_ under the same limit,
        // 3276700, and the two sides must keep matching limits. The field order must also stay
        // fixed: kit kills, global kits, saved loadouts, then the long.
        buf.m_130072_(msg.kitKillsJson, 3276700);
        buf.m_130072_(msg.globalKitsJson, 3276700);
        buf.m_130072_(msg.savedLoadoutsJson, 3276700);
        buf.writeLong(msg.protectionExpiry);
    }

    public static OpenGlobalKitMenuPacket decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so the three string reads and the
        // final readLong follow the order encode wrote them.
        return new OpenGlobalKitMenuPacket(
                buf.m_130136_(3276700),
                buf.m_130136_(3276700),
                buf.m_130136_(3276700),
                buf.readLong()
        );
    }

    public static void handle(OpenGlobalKitMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenGlobalKitMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
