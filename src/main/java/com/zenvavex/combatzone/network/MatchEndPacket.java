/*
 * Carries the end-of-match results to the client: the arena, map, mode and winner names, plus one
 * summary row per player. encode and decode must stay in lockstep. They handle the four header
 * strings, then a player count, then each player's ten fields in one fixed order, so adding or
 * reordering a field means changing both. handle passes the decoded packet to
 * ClientPacketHandler.handleMatchEndPacket.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class MatchEndPacket {
    public final String arenaName;
    public final String mapName;
    public final String modeName;
    public final String winnerName;
    public final List<PlayerSummary> players;

    public MatchEndPacket(String arenaName, String mapName, String modeName, String winnerName, List<PlayerSummary> players) {
        this.arenaName = arenaName;
        this.mapName = mapName;
        this.modeName = modeName;
        this.winnerName = winnerName;
        this.players = players;
    }

    /**
     * One player's row of the summary. Every field is final and set once in the constructor, so
     * decode builds each row in a single call with its arguments in wire order.
     */
    public static class PlayerSummary {
        public final UUID uuid;
        public final String name;
        public final boolean won;
        public final int kills;
        public final int deaths;
        public final int assists;
        public final int highestStreak;
        public final String mostKilledBy;
        public final int rank;
        public final String performance;

        public PlayerSummary(UUID uuid, String name, boolean won, int kills, int deaths, int assists, int highestStreak, String mostKilledBy, int rank, String performance) {
            this.uuid = uuid;
            this.name = name;
            this.won = won;
            this.kills = kills;
            this.deaths = deaths;
            this.assists = assists;
            this.highestStreak = highestStreak;
            this.mostKilledBy = mostKilledBy;
            this.rank = rank;
            this.performance = performance;
        }
    }

    /**
     * Writes the fields in the exact order decode reads them. Strings go through m_130070_ and the
     * count and ints through m_130130_, matched by m_130277_ and m_130242_ on the read side. A
     * null players list throws at size(), since nothing here is defaulted.
     */
    public static void encode(MatchEndPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.m_130070_(msg.mapName);
        buf.m_130070_(msg.modeName);
        buf.m_130070_(msg.winnerName);
        // The count goes before the rows so decode knows how many rows to read.
        buf.m_130130_(msg.players.size());
        for (PlayerSummary s : msg.players) {
            buf.m_130077_(s.uuid);
            buf.m_130070_(s.name);
            buf.writeBoolean(s.won);
            buf.m_130130_(s.kills);
            buf.m_130130_(s.deaths);
            buf.m_130130_(s.assists);
            buf.m_130130_(s.highestStreak);
            buf.m_130070_(s.mostKilledBy);
            buf.m_130130_(s.rank);
            buf.m_130070_(s.performance);
        }
    }

    public static MatchEndPacket decode(FriendlyByteBuf buf) {
        String arena = buf.m_130277_();
        String map = buf.m_130277_();
        String mode = buf.m_130277_();
        String winner = buf.m_130277_();
        int size = buf.m_130242_();
        List<PlayerSummary> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in the order encode wrote uuid, name, won, kills, deaths, assists,
            // highestStreak, mostKilledBy, rank and performance. Swapping two arguments of the
            // same type would silently mix fields rather than fail.
            PlayerSummary s = new PlayerSummary(
                    buf.m_130259_(),
                    buf.m_130277_(),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130242_(),
                    buf.m_130277_(),
                    buf.m_130242_(),
                    buf.m_130277_()
            );
            list.add(s);
        }
        return new MatchEndPacket(arena, map, mode, winner, list);
    }

    public static void handle(MatchEndPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork defers the call to the main thread, and DistExecutor.unsafeRunWhenOn runs it
        // only on the client dist, so a dedicated server never touches ClientPacketHandler. The
        // packet is marked handled at once, before the queued work runs.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleMatchEndPacket(msg)));
        ctx.setPacketHandled(true);
    }
}
