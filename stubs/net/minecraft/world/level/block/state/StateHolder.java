// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    protected final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + owner);
        return (T) v;
    }

    /** Stand-in: the state's property values (unmodifiable). */
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
}
