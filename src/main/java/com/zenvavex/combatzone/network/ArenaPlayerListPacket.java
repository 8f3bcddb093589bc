/*
 * Sends an arena's scoreboard to the client: the arena name, its kill limit and one Entry per
 * player with name, team, kills, deaths, assists, score, UUID and a dead flag. The constructors
 * swap null inputs for empty strings, an empty list or a random UUID, so encode never meets a null
 * there. On receipt, handle checks the reception side directly instead of using DistExecutor. It
 * converts each Entry into a GameManager.ArenaPlayerEntry and stores the list and the kill limit
 * in GameManager's client state under the arena name.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.GameManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class ArenaPlayerListPacket {
    private final String arenaName;
    private final int killLimit;
    private final List<Entry> players;

    public static class Entry {
        public final String name;
        public final String team;
        public final int kills;
        public final int deaths;
        public final int assists;
        public final int score;
        public final UUID uuid;
        public final boolean isDead;

        public Entry(String name, String team, int kills, int deaths, int assists, int score, UUID uuid, boolean isDead) {
            this.name = name != null ? name : "";
            this.team = team != null ? team : "";
            this.kills = kills;
            this.deaths = deaths;
            this.assists = assists;
            this.score = score;
            // A null UUID is replaced by a new random one, so two packets about the same such
            // player carry different ids.
            this.uuid = uuid != null ? uuid : UUID.randomUUID();
            this.isDead = isDead;
        }
    }

    public ArenaPlayerListPacket(String arenaName, int killLimit, List<Entry> players) {
        this.arenaName = arenaName != null ? arenaName : "";
        this.killLimit = killLimit;
        // A null player list becomes empty, so encode writes a count of 0 and no entries.
        this.players = players != null ? players : new ArrayList<>();
    }

    public static void encode(ArenaPlayerListPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        // Every int written here with m_130130_ is read in decode with m_130242_ at the same
        // position, so the writer and reader methods have to change together.
        buf.m_130130_(msg.killLimit);
        buf.m_130130_(msg.players.size());
        for (Entry e : msg.players) {
            buf.m_130070_(e.name);
            buf.m_130070_(e.team);
            buf.m_130130_(e.kills);
            buf.m_130130_(e.deaths);
            buf.m_130130_(e.assists);
            buf.m_130130_(e.score);
            // The UUID is written after the four stats and before isDead. decode reads it back
            // with m_130259_ in the same slot.
            buf.m_130077_(e.uuid);
            buf.writeBoolean(e.isDead);
        }
    }

    public static ArenaPlayerListPacket decode(FriendlyByteBuf buf) {
        String arenaName = buf.m_130277_();
        int killLimit = buf.m_130242_();
        int size = buf.m_130242_();
        // Entries are added in wire order, so the client sees the players in the same order the
        // sender listed them.
        List<Entry> names = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String name = buf.m_130277_();
            String team = buf.m_130277_();
            int kills = buf.m_130242_();
            int deaths = buf.m_130242_();
            int assists = buf.m_130242_();
            int score = buf.m_130242_();
            UUID uuid = buf.m_130259_();
            boolean isDead = buf.readBoolean();
            names.add(new Entry(name, team, kills, deaths, assists, score, uuid, isDead));
        }
        return new ArenaPlayerListPacket(arenaName, killLimit, names);
    }

    public static void handle(ArenaPlayerListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A packet that arrives on the server is acknowledged but otherwise ignored.
            if (ctx.get().getDirection().getReceptionSide().isClient()) {
                List<GameManager.ArenaPlayerEntry> entries = new ArrayList<>();
                for (Entry e : msg.players) {
                    entries.add(new GameManager.ArenaPlayerEntry(
                            e.name, e.team, e.kills, e.deaths, e.assists, e.score, e.uuid, e.isDead));
                }
                // The player list is stored before the kill limit, and both are keyed by
                // msg.arenaName.
                GameManager.setClientArenaPlayers(msg.arenaName, entries);
                GameManager.setClientKillLimit(msg.arenaName, msg.killLimit);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
