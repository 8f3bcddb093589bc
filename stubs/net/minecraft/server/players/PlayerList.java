// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Stand-in: a player joins (and enters its level's entity list). */
    public void add(ServerPlayer p) {
        players.add(p);
        p.m_9236_().m_7967_(p);
    }

    /** Stand-in: a player leaves. */
    public void remove(ServerPlayer p) {
        players.remove(p);
        p.m_9236_().removeEntity(p);
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public List<ServerPlayer> m_11314_() { return players; }
}
