// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("dummy");
    private final String name;

    public ObjectiveCriteria(String name) { this.name = name; }
    public String m_83620_() { return name; }

    public enum RenderType { INTEGER }
}
