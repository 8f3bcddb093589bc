/*
 * Carries a vote, a category string plus an int value, from a client to GameManager.handleVote for
 * the sending player. The buffer holds the string and then the int, and decode reads them in that
 * order. Nothing in this class checks the value's range.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SubmitVotePacket {
    private final String category;
    private final int value;

    public SubmitVotePacket(String category, int value) {
        this.category = category;
        this.value = value;
    }

    public static void encode(SubmitVotePacket msg, FriendlyByteBuf buffer) {
        buffer.m_130070_(msg.category);
        buffer.writeInt(msg.value);
    }

    public static SubmitVotePacket decode(FriendlyByteBuf buffer) {
        return new SubmitVotePacket(buffer.m_130277_(), buffer.readInt());
    }

    /**
     * The vote is applied in the queued main-thread task, after this method has already flagged
     * the packet handled.
     */
    public static void handle(SubmitVotePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                GameManager.handleVote(player, msg.category, msg.value);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
