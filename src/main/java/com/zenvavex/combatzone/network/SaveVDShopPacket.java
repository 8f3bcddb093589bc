/*
 * Carries a shop's slot-to-string item map and string-to-price map to the server, where handle
 * replaces the stored shop items, merges the prices into the stored prices and saves. encode
 * writes each map as an int count followed by its entries. decode reads them back in exactly that
 * order, so the two methods must change together. The handler queues its work and marks the packet
 * handled straight away, before that work has run.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.CombatZoneMod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SaveVDShopPacket {
    public final Map<Integer, String> shopItems;
    public final Map<String, Integer> shopPrices;

    public SaveVDShopPacket(Map<Integer, String> shopItems, Map<String, Integer> shopPrices) {
        // Null maps become empty ones so encode can call size() without a check. The LinkedHashMap
        // fallback keeps slot insertion order when encode iterates it.
        this.shopItems = shopItems != null ? shopItems : new LinkedHashMap<>();
        this.shopPrices = shopPrices != null ? shopPrices : new HashMap<>();
    }

    public static void encode(SaveVDShopPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.shopItems.size());
        for (Map.Entry<Integer, String> entry : msg.shopItems.entrySet()) {
            buf.writeInt(entry.getKey());
            buf.m_130070_(entry.getValue());
        }
        buf.writeInt(msg.shopPrices.size());
        for (Map.Entry<String, Integer> entry : msg.shopPrices.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.writeInt(entry.getValue());
        }
    }

    public static SaveVDShopPacket decode(FriendlyByteBuf buf) {
        int itemSize = buf.readInt();
        // LinkedHashMap keeps the slots in the order they arrived on the wire. If a slot key
        // appears twice, the string read last replaces the earlier one.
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
        return new SaveVDShopPacket(items, prices);
    }

    public static void handle(SaveVDShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The shop changes only when m_20310_(2) is true for the sender. Otherwise the packet
            // is dropped with no message.
            if (player != null && player.m_20310_(2)) {
                if (CombatZoneMod.data != null) {
                    // Items are replaced wholesale with a copy, whereas the prices below are
                    // merged, so price keys missing from this packet keep their stored values.
                    CombatZoneMod.data.globalVDShop = new LinkedHashMap<>(msg.shopItems);
                    // Update prices keys
                    CombatZoneMod.data.globalShopPrices.putAll(msg.shopPrices);
                    CombatZoneMod.data.save();
                    player.m_213846_(Component.m_237115_("combat_zone.save_vd_shop.saved"));
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
