// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/**
 * Holds a named set of player names plus a name-tag visibility, a colour and a friendly-fire flag,
 * created by its scoreboard.
 */
public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public Scoreboard m_83340_() { return scoreboard; }
    public String m_5758_() { return name; }
    public Collection<String> m_6809_() { return players; }
    public void m_83346_(Team.Visibility v) { nameTagVisibility = v; }
    public Team.Visibility m_7470_() { return nameTagVisibility; }
    public void m_83351_(ChatFormatting c) { color = c; }
    public ChatFormatting m_7414_() { return color; }
    public void m_83355_(boolean b) { allowFriendlyFire = b; }
    public boolean m_6260_() { return allowFriendlyFire; }
    public String toString() { return "PlayerTeam[" + name + ", " + players + "]"; }
}
