// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Stand-in: resolves an id to its value (null when unknown, or the registry's default). */
@FunctionalInterface
public interface HolderGetter<T> {
    T lookup(ResourceLocation id);
}
