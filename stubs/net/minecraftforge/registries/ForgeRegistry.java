// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** ResourceLocation <-> value. With a default key, unknown keys/values answer the default entry. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final ResourceLocation defaultKey;

    public ForgeRegistry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation key = byValue.get(value);
        return key != null ? key : defaultKey;
    }

    @Override
    public V getValue(ResourceLocation key) {
        V v = byKey.get(key);
        return v != null || defaultKey == null ? v : byKey.get(defaultKey);
    }

    @Override
    public boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }

    @Override
    public Collection<V> getValues() { return Collections.unmodifiableCollection(byKey.values()); }

    @Override
    public void register(String key, V value) { register(new ResourceLocation(key), value); }

    @Override
    public void register(ResourceLocation key, V value) {
        // Forge refuses a key registered twice for a different value; this stub replaces the old
        // entry without error.
        V old = byKey.put(key, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, key);
    }
}
