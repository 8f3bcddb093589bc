// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("minecraft", "textures/entity/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("minecraft", "textures/entity/alex.png");

    public static ResourceLocation m_118627_(UUID id) { return isSlim(id) ? ALEX : STEVE; }

    /** Stand-in helper: whether the default skin for this id is the slim one. */
    public static boolean isSlim(UUID id) { return (id.hashCode() & 1) == 1; }
}
