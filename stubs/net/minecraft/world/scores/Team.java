// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public abstract String m_5758_();
    public abstract Collection<String> m_6809_();

    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS }
}
