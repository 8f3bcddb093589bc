// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    public Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public double m_22082_() { return defaultValue; }
    public String m_22087_() { return descriptionId; }
    public String toString() { return descriptionId; }
}
