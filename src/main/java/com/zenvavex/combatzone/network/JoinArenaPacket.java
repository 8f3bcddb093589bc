/*
 * Sends one arena identifier to the server, which either joins the sender to that arena or, when
 * the identifier carries a "_RANDOM_" marker, joins them to a random arena of a given mode.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class JoinArenaPacket {
    private final String arenaId;

    public JoinArenaPacket(String arenaId) {
        this.arenaId = arenaId;
    }

    public static void encode(JoinArenaPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaId);
    }

    public static JoinArenaPacket decode(FriendlyByteBuf buf) {
        return new JoinArenaPacket(buf.m_130277_());
    }

    public static void handle(JoinArenaPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The identifier doubles as a mode request. For "_RANDOM_" followed by a mode name,
            // the remaining text after the marker is passed as the mode.
            if (msg.arenaId.startsWith("_RANDOM_")) {
                // replace removes every occurrence of the marker, not only the prefix. For
                // example, "_RANDOM_ffa" becomes "ffa".
                String mode = msg.arenaId.replace("_RANDOM_", "");
                GameManager.joinRandomArena(ctx.get().getSender(), mode);
            } else {
                GameManager.joinArena(ctx.get().getSender(), msg.arenaId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
