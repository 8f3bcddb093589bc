/*
 * Sends a coin total to the client, where handle stores it with SkinManager.setClientCoins on the
 * main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.SkinManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class CoinsSyncPacket {

    private final int coins;

    public CoinsSyncPacket(int coins) {
        // Negative totals are clamped to 0, both when the packet is built for sending and when
        // decode rebuilds it, so -5 becomes 0.
        this.coins = Math.max(0, coins);
    }

    public static void encode(CoinsSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.coins);
    }

    public static CoinsSyncPacket decode(FriendlyByteBuf buf) {
        int coins = buf.m_130242_();
        return new CoinsSyncPacket(coins);
    }

    public static void handle(CoinsSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // The value is applied only when the packet is received on the client. On the server
            // it is acknowledged and dropped.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                SkinManager.setClientCoins(msg.coins);
            }
        });
        ctx.setPacketHandled(true);
    }
}
