// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The client's copy of a level (client side). */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
    /** Stand-in: the overworld. */
    public ClientLevel() { this(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"))); }
}
