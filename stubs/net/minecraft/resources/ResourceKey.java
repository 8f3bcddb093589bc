// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public class ResourceKey<T> {
    private final ResourceLocation registry, location;

    /**
     * Each call makes a new key and equals compares the locations, whereas Minecraft interns keys
     * so that equal keys are the same object.
     */
    private ResourceKey(ResourceLocation registry, ResourceLocation location) { this.registry = registry; this.location = location; }
    /** create(registryKey, location) */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) { return new ResourceKey<>(registryKey.location, location); }
    /** createRegistryKey(location) */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) { return new ResourceKey<>(new ResourceLocation("root"), location); }
    public ResourceLocation m_135782_() { return location; }
    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && registry.equals(k.registry) && location.equals(k.location); }
    @Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
