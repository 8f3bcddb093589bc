// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
