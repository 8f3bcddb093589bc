/*
 * Sends the arena name and a list of categories to the client to open the category menu. Each
 * category is a name and an icon string, written as two strings after an int count, and decode
 * rebuilds them in the same order. handle runs the client handler on the main thread and only on
 * the client dist.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenVDCategoryMenuPacket {
    public final String arenaName;
    public final List<CategoryEntry> categories;
    
    public OpenVDCategoryMenuPacket(String arenaName, List<CategoryEntry> categories) {
        this.arenaName = arenaName;
        this.categories = categories;
    }
    
    /**
     * Holds a category's display name and its icon string. The icon text is passed through as-is
     * and is not parsed or checked here.
     */
    public static class CategoryEntry {
        public final String name;
        public final String iconNbt;
        
        public CategoryEntry(String name, String iconNbt) {
            this.name = name;
            this.iconNbt = iconNbt;
        }
    }
    
    public static void encode(OpenVDCategoryMenuPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.writeInt(msg.categories.size());
        for (CategoryEntry entry : msg.categories) {
            buf.m_130070_(entry.name);
            buf.m_130070_(entry.iconNbt);
        }
    }
    
    public static OpenVDCategoryMenuPacket decode(FriendlyByteBuf buf) {
        String arenaName = buf.m_130277_();
        int size = buf.readInt();
        List<CategoryEntry> categories = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // The name is read before the icon string, matching the write order in encode.
            categories.add(new CategoryEntry(buf.m_130277_(), buf.m_130277_()));
        }
        return new OpenVDCategoryMenuPacket(arenaName, categories);
    }
    
    public static void handle(OpenVDCategoryMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenVDCategoryMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
