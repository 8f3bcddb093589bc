/*
 * Sends an edited VD boss list and boss-wave interval from a client to the server, which replaces
 * the global copies in CombatZoneMod.data and saves them. The wire format is a count, then four
 * fields per boss, then the interval, and decode reads them back in that order.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.game.GameData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SaveVDBossesPacket {
    public final List<GameData.VDBossData> bosses;
    public final int bossWaveInterval;

    public SaveVDBossesPacket(List<GameData.VDBossData> bosses, int bossWaveInterval) {
        this.bosses = bosses != null ? bosses : new ArrayList<>();
        // Any interval of zero or less becomes 15; for example, 0 and -3 both store 15.
        this.bossWaveInterval = bossWaveInterval > 0 ? bossWaveInterval : 15;
    }

    public static void encode(SaveVDBossesPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.bosses.size());
        for (GameData.VDBossData boss : msg.bosses) {
            // Null boss fields are written as "", so a null entityId, customName or eggItemNbt
            // arrives on the server as an empty string.
            buf.m_130070_(boss.entityId != null ? boss.entityId : "");
            buf.writeInt(boss.minWave);
            buf.m_130070_(boss.customName != null ? boss.customName : "");
            buf.m_130070_(boss.eggItemNbt != null ? boss.eggItemNbt : "");
        }
        buf.writeInt(msg.bossWaveInterval);
    }

    public static SaveVDBossesPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<GameData.VDBossData> bosses = new ArrayList<>();
        // A count of zero or a negative count yields an empty list.
        for (int i = 0; i < size; i++) {
            String entityId = buf.m_130277_();
            int minWave = buf.readInt();
            String customName = buf.m_130277_();
            String eggItemNbt = buf.m_130277_();
            bosses.add(new GameData.VDBossData(entityId, minWave, customName, eggItemNbt));
        }
        int interval = buf.readInt();
        return new SaveVDBossesPacket(bosses, interval);
    }

    public static void handle(SaveVDBossesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Changes apply only for a sender who passes m_20310_(2) and only once
            // CombatZoneMod.data exists; otherwise the packet is dropped without a reply.
            if (player != null && player.m_20310_(2) && CombatZoneMod.data != null) {
                // A fresh list is stored rather than the packet's own list object.
                CombatZoneMod.data.globalVDBosses = new ArrayList<>(msg.bosses);
                CombatZoneMod.data.vdBossWaveInterval = msg.bossWaveInterval > 0 ? msg.bossWaveInterval : 15;
                CombatZoneMod.data.save();
                player.m_213846_(Component.m_237115_("combat_zone.save_vd_bosses.saved"));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
