// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Item.Properties p) { super(p); }
}
