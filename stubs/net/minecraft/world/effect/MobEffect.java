// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.effect;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) { this.descriptionId = descriptionId; }
    public String m_19481_() { return descriptionId; }
    public String toString() { return descriptionId; }
}
