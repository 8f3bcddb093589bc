/*
 * Carries a team choice from a client to the server. Encode and decode move the single string
 * through the buffer, and handle queues GameManager.selectTeam for the sending player on the main
 * thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectTeamPacket {
    private final String team;

    public SelectTeamPacket(String team) {
        this.team = team;
    }

    public static void encode(SelectTeamPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.team);
    }

    public static SelectTeamPacket decode(FriendlyByteBuf buf) {
        return new SelectTeamPacket(buf.m_130277_());
    }

    /**
     * The packet is marked handled at once, before the queued team change runs. The change is
     * skipped when the context has no sending player.
     */
    public static void handle(SelectTeamPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                GameManager.selectTeam(player, msg.team);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
