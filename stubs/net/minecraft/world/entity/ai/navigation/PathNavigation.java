// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.ai.navigation;

/** Pathfinding is not simulated: no path is ever found. */
public abstract class PathNavigation {
    public boolean m_26519_(double x, double y, double z, double speed) { return false; }
    public void m_26573_() {}
}
