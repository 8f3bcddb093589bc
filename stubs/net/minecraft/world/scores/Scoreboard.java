// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Keeps objectives, per-player scores, display slots and teams in maps, and keeps the
 * player-to-team map and each team's player set in step, so a player who joins a team is first
 * taken off the old one.
 */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();
    private final Objective[] displaySlots = new Objective[19];
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective m_83436_(String name, ObjectiveCriteria crit, Component display, ObjectiveCriteria.RenderType rt) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(name, crit, display, rt);
        objectives.put(name, o);
        return o;
    }
    public Objective m_83477_(String name) { return objectives.get(name); }
    public Score m_83471_(String player, Objective o) { return scores.computeIfAbsent(player, k -> new HashMap<>()).computeIfAbsent(o, k -> new Score()); }
    public void m_7136_(int slot, Objective o) { displaySlots[slot] = o; }
    public Objective m_83416_(int slot) { return displaySlots[slot]; }

    public PlayerTeam m_83489_(String name) { return teams.get(name); }
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }
    public void m_83475_(PlayerTeam t) {
        teams.remove(t.m_5758_());
        t.m_6809_().forEach(teamsByPlayer::remove);
    }
    public Collection<PlayerTeam> m_83491_() { return teams.values(); }
    public boolean m_6546_(String player, PlayerTeam t) {
        PlayerTeam old = m_83500_(player);
        if (old != null) m_6519_(player, old);
        teamsByPlayer.put(player, t);
        return t.m_6809_().add(player);
    }
    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
    public void m_6519_(String player, PlayerTeam t) {
        if (m_83500_(player) != t) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + t.m_5758_() + "'.");
        teamsByPlayer.remove(player);
        t.m_6809_().remove(player);
    }
}
