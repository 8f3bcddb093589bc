/*
 * Sends a shop listing to the client: the arena name, the player's point balance and a list of
 * items, each with a price and a slot index. encode writes the count, then each entry's stack,
 * price and slot, and decode reads them back in that same order. handle queues the client-only
 * handler on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenShopPacket {
    public final String arenaName;
    public final int playerPoints;
    public final List<ShopEntry> entries;
    
    public static class ShopEntry {
        public final ItemStack stack;
        public final int price;
        public final int slotIndex;
        
        public ShopEntry(ItemStack stack, int price, int slotIndex) {
            this.stack = stack;
            this.price = price;
            this.slotIndex = slotIndex;
        }
    }
    
    public OpenShopPacket(String arenaName, int playerPoints, List<ShopEntry> entries) {
        this.arenaName = arenaName;
        this.playerPoints = playerPoints;
        this.entries = entries;
    }
    
    public static void encode(OpenShopPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.writeInt(msg.playerPoints);
        // The entry count comes first so decode knows how many stack, price and slot triples
        // follow. An empty list sends only the count 0 and decodes to an empty list.
        buf.writeInt(msg.entries.size());
        for (ShopEntry entry : msg.entries) {
            buf.m_130055_(entry.stack);
            buf.writeInt(entry.price);
            buf.writeInt(entry.slotIndex); // Serialize the slot
        }
    }
    
    public static OpenShopPacket decode(FriendlyByteBuf buf) {
        String arenaName = buf.m_130277_();
        int playerPoints = buf.readInt();
        int size = buf.readInt();
        List<ShopEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // The stack is read before the price and the slot, and Java evaluates arguments left
            // to right, so this matches the write order in encode.
            entries.add(new ShopEntry(buf.m_130267_(), buf.readInt(), buf.readInt()));
        }
        return new OpenShopPacket(arenaName, playerPoints, entries);
    }
    
    public static void handle(OpenShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenShopPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
