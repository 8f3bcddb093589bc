/*
 * Pushes an arena's wave number and villager count to the client, where handle stores them through
 * GameManager.setClientVDStatus. Decode reads the arena name and then the two ints in the same
 * order encode writes them.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class VDStatusPacket {
    private final String arenaName;
    private final int wave;
    private final int villagerCount;

    public VDStatusPacket(String arenaName, int wave, int villagerCount) {
        // A null arena name is replaced here, so encode always has a string to write.
        this.arenaName = arenaName != null ? arenaName : "";
        this.wave = wave;
        this.villagerCount = villagerCount;
    }

    public static void encode(VDStatusPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130130_(msg.wave);
        buf.m_130130_(msg.villagerCount);
    }

    public static VDStatusPacket decode(FriendlyByteBuf buf) {
        String arenaName = buf.m_130277_();
        int wave = buf.m_130242_();
        int villagerCount = buf.m_130242_();
        return new VDStatusPacket(arenaName, wave, villagerCount);
    }

    public static void handle(VDStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The status is applied only when this copy was received on the client. A copy
            // arriving on the server is still marked handled but otherwise ignored.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                GameManager.setClientVDStatus(msg.arenaName, msg.wave, msg.villagerCount);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
