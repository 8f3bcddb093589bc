// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The client's connection: here only its tab list, which the host fills. */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();

    /** Stand-in: a player appears in the tab list. */
    public PlayerInfo addPlayer(GameProfile profile) {
        PlayerInfo info = new PlayerInfo(profile);
        players.put(profile.getId(), info);
        return info;
    }

    /** Stand-in: a player leaves the tab list. */
    public void removePlayer(UUID id) { players.remove(id); }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo p : players.values()) if (p.m_105312_().getName().equals(name)) return p;
        return null;
    }

    public PlayerInfo m_104949_(UUID id) { return players.get(id); }
}
