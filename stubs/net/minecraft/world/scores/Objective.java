// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final String name;
    private final ObjectiveCriteria criteria;
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;

    /**
     * Takes no scoreboard, unlike the game's Objective, which is built with the scoreboard that
     * owns it.
     */
    public Objective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        this.name = name; this.criteria = criteria; this.displayName = displayName; this.renderType = renderType;
    }
    public String m_83320_() { return name; }
    public ObjectiveCriteria m_83321_() { return criteria; }
    public Component m_83322_() { return displayName; }
    public ObjectiveCriteria.RenderType m_83324_() { return renderType; }
}
