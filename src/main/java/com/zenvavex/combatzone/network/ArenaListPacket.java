/*
 * Sends a list of arena descriptions to the client, along with two flags, revealMapNames and
 * openGui, that are written before the list. Each ArenaInfo holds an id, map name, mode,
 * thumbnail, current and max player counts, running and locked flags, and a progress value, and it
 * serializes itself with its own encode and decode. The outer encode writes the flags, an int
 * count and then each entry, and decode reads them back in the same sequence. handle passes the
 * rebuilt packet to ClientPacketHandler on the client's main thread.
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

public class ArenaListPacket {
    public final List<ArenaInfo> arenas;
    public final boolean revealMapNames;
    public final boolean openGui;

    public static class ArenaInfo {
        public String id;
        public String mapName;
        public String mode;
        public String thumbnail;
        public int currentPlayers;
        public int maxPlayers;
        public boolean isMatchRunning;
        public boolean isLocked;
        public int progress;

        /**
         * The parameter order matches the wire order, with thumbnail after isMatchRunning. decode
         * depends on this because it passes each buffer read straight in by position.
         */
        public ArenaInfo(String id, String mapName, String mode, int currentPlayers, int maxPlayers, boolean isMatchRunning, String thumbnail, boolean isLocked, int progress) {
            this.id = id;
            this.mapName = mapName;
            this.mode = mode;
            this.currentPlayers = currentPlayers;
            this.maxPlayers = maxPlayers;
            this.isMatchRunning = isMatchRunning;
            this.thumbnail = thumbnail;
            this.isLocked = isLocked;
            this.progress = progress;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(id);
            buf.m_130070_(mapName);
            buf.m_130070_(mode);
            buf.writeInt(currentPlayers);
            buf.writeInt(maxPlayers);
            buf.writeBoolean(isMatchRunning);
            // A null thumbnail is written as "", so receivers get an empty string instead of null.
            // The other three strings have no such guard.
            buf.m_130070_(thumbnail == null ? "" : thumbnail);
            buf.writeBoolean(isLocked);
            buf.writeInt(progress);
        }

        public static ArenaInfo decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so these nine reads take values from the
            // buffer in exactly the order encode wrote them. Reordering a field on either side
            // shifts every field after it.
            return new ArenaInfo(
                buf.m_130277_(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.m_130277_(),
                buf.readBoolean(),
                buf.readInt()
            );
        }
    }

    public ArenaListPacket(List<ArenaInfo> arenas, boolean revealMapNames, boolean openGui) {
        this.arenas = arenas;
        this.revealMapNames = revealMapNames;
        this.openGui = openGui;
    }

    public static void encode(ArenaListPacket msg, FriendlyByteBuf buf) {
        // Both flags come before the count, and decode reads them first.
        buf.writeBoolean(msg.revealMapNames);
        buf.writeBoolean(msg.openGui);
        buf.writeInt(msg.arenas.size());
        for (ArenaInfo info : msg.arenas) {
            info.encode(buf);
        }
    }

    public static ArenaListPacket decode(FriendlyByteBuf buf) {
        boolean reveal = buf.readBoolean();
        boolean open = buf.readBoolean();
        int size = buf.readInt();
        // The list is presized to the received count, so a count of 0 yields an empty list.
        List<ArenaInfo> arenas = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            arenas.add(ArenaInfo.decode(buf));
        }
        return new ArenaListPacket(arenas, reveal, open);
    }

    public static void handle(ArenaListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread and runs only on the physical client, and the
        // packet is marked handled right away.
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientPacketHandler.handleArenaListPacket(msg);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
