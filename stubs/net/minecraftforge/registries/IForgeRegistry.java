// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.registries;

import java.util.Collection;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);
    V getValue(ResourceLocation key);
    boolean containsKey(ResourceLocation key);
    Collection<V> getValues();
    void register(String key, V value);
    void register(ResourceLocation key, V value);
}
