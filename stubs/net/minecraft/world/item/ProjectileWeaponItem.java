// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties p) { super(p); }
}
