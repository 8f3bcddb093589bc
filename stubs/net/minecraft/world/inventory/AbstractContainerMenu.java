// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    /** Nothing to sync: there is no client screen state to update. */
    public void m_38946_() {}
}
