/*
 * Sends an arena name, a mode and a list of display entries to the client, which shows them
 * through ClientPacketHandler.handleMatchIntroPacket. Each entry holds an icon id, a title
 * component and a subtitle component. encode writes an int count and then each entry, decode reads
 * them back in the same order, and handle queues the client call on the main thread.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class MatchIntroPacket {
    public final String arenaName;
    public final String mode;
    public final List<Entry> entries;

    public static class Entry {
        public final String iconId;
        public final Component title;
        public final Component subtitle;

        public Entry(String iconId, Component title, Component subtitle) {
            this.iconId = iconId;
            this.title = title;
            this.subtitle = subtitle;
        }
        /**
         * Plain-text form: wraps both strings with Component.m_237113_ and delegates to the
         * component constructor.
         */
        public Entry(String iconId, String title, String subtitle) {
            this(iconId, Component.m_237113_(title), Component.m_237113_(subtitle));
        }
    }

    public MatchIntroPacket(String arenaName, String mode, List<Entry> entries) {
        this.arenaName = arenaName;
        this.mode = mode;
        this.entries = entries;
    }

    public static void encode(MatchIntroPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130070_(msg.mode);
        buf.writeInt(msg.entries.size());
        for (Entry e : msg.entries) {
            buf.m_130070_(e.iconId);
            buf.m_130083_(e.title);
            buf.m_130083_(e.subtitle);
        }
    }

    public static MatchIntroPacket decode(FriendlyByteBuf buf) {
        String arena = buf.m_130277_();
        String mode = buf.m_130277_();
        int count = buf.readInt();
        // The count is read with readInt to match encode's writeInt, and it presizes the list. A
        // negative count makes the ArrayList constructor throw.
        List<Entry> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The three reads happen in argument order: icon id, then title, then subtitle,
            // mirroring encode.
            list.add(new Entry(buf.m_130277_(), buf.m_130238_(), buf.m_130238_()));
        }
        return new MatchIntroPacket(arena, mode, list);
    }

    public static void handle(MatchIntroPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleMatchIntroPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
