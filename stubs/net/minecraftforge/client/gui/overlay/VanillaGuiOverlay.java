// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/** The vanilla overlays the mod names; they draw nothing here. */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar"), PLAYER_HEALTH("player_health"), ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"),
    EXPERIENCE_BAR("experience_bar"), POTION_ICONS("potion_icons"), PLAYER_LIST("player_list");

    private final NamedGuiOverlay type;
    VanillaGuiOverlay(String id) { type = new NamedGuiOverlay(new ResourceLocation("minecraft", id), (gui, g, pt, w, h) -> {}); }
    public ResourceLocation id() { return type.id(); }
    public NamedGuiOverlay type() { return type; }
}
