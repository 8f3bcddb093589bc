// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** get(id) */
    T m_7745_(ResourceLocation id);
    /** getKey(value) */
    ResourceLocation m_7981_(T value);

    /** asLookup */
    default HolderLookup<T> m_255303_() { return this::m_7745_; }
}
