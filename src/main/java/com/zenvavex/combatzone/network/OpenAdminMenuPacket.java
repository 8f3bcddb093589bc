/*
 * Sends global shop and boss settings to the client for the admin menu. These are a shop slot to
 * item-string map, an item-string to price map, a list of boss entries and a boss wave interval.
 * The constructor normalizes its input, so encode never meets a null collection and the interval
 * is always positive. decode reads the four sections in the same order and rebuilds through that
 * constructor, so the same rules apply on the receiving side. handle queues
 * ClientPacketHandler.handleOpenAdminMenuPacket on the client main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;
import com.zenvavex.combatzone.game.GameData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenAdminMenuPacket {
    public final Map<Integer, String> globalShopItems;
    public final Map<String, Integer> globalShopPrices;
    public final List<GameData.VDBossData> globalBosses;
    public final int bossWaveInterval;

    /**
     * Form without bosses: the null list becomes an empty one and the interval is 15.
     */
    public OpenAdminMenuPacket(Map<Integer, String> globalShopItems, Map<String, Integer> globalShopPrices) {
        this(globalShopItems, globalShopPrices, null, 15);
    }

    public OpenAdminMenuPacket(Map<Integer, String> globalShopItems, Map<String, Integer> globalShopPrices, List<GameData.VDBossData> globalBosses, int bossWaveInterval) {
        // Null maps or a null list become empty ones. An interval of zero or below falls back to
        // 15, so 0 or -3 becomes 15 while 20 stays 20.
        this.globalShopItems = globalShopItems != null ? globalShopItems : new LinkedHashMap<>();
        this.globalShopPrices = globalShopPrices != null ? globalShopPrices : new HashMap<>();
        this.globalBosses = globalBosses != null ? globalBosses : new ArrayList<>();
        this.bossWaveInterval = bossWaveInterval > 0 ? bossWaveInterval : 15;
    }

    public static void encode(OpenAdminMenuPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.globalShopItems.size());
        for (Map.Entry<Integer, String> entry : msg.globalShopItems.entrySet()) {
            buf.writeInt(entry.getKey());
            buf.m_130070_(entry.getValue());
        }
        buf.writeInt(msg.globalShopPrices.size());
        for (Map.Entry<String, Integer> entry : msg.globalShopPrices.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.writeInt(entry.getValue());
        }
        buf.writeInt(msg.globalBosses.size());
        for (GameData.VDBossData boss : msg.globalBosses) {
            // Null boss strings are written as empty strings, so after decode these fields hold ""
            // rather than null. minWave is written unchanged.
            buf.m_130070_(boss.entityId != null ? boss.entityId : "");
            buf.writeInt(boss.minWave);
            buf.m_130070_(boss.customName != null ? boss.customName : "");
            buf.m_130070_(boss.eggItemNbt != null ? boss.eggItemNbt : "");
        }
        // The interval is written last, after the boss list, and decode reads it in that same
        // final position.
        buf.writeInt(msg.bossWaveInterval);
    }

    public static OpenAdminMenuPacket decode(FriendlyByteBuf buf) {
        int itemSize = buf.readInt();
        // The LinkedHashMap keeps slots in the order encode wrote them, which follows the sender
        // map's iteration order. Prices go into a plain HashMap, so their order is not kept.
        Map<Integer, String> items = new LinkedHashMap<>();
        for (int i = 0; i < itemSize; i++) {
            int slot = buf.readInt();
            String nbt = buf.m_130277_();
            items.put(slot, nbt);
        }

        int priceSize = buf.readInt();
        Map<String, Integer> prices = new HashMap<>();
        for (int i = 0; i < priceSize; i++) {
            String nbt = buf.m_130277_();
            int price = buf.readInt();
            prices.put(nbt, price);
        }

        int bossSize = buf.readInt();
        List<GameData.VDBossData> bosses = new ArrayList<>();
        for (int i = 0; i < bossSize; i++) {
            String entityId = buf.m_130277_();
            int minWave = buf.readInt();
            String customName = buf.m_130277_();
            String eggItemNbt = buf.m_130277_();
            bosses.add(new GameData.VDBossData(entityId, minWave, customName, eggItemNbt));
        }

        int bossWaveInterval = buf.readInt();
        // Passing through the four-argument constructor reapplies the interval rule, so a received
        // 0 becomes 15.
        return new OpenAdminMenuPacket(items, prices, bosses, bossWaveInterval);
    }

    public static void handle(OpenAdminMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenAdminMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
