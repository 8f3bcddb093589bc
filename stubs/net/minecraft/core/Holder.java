// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> extends Supplier<T> {
    /** value */
    T m_203334_();

    @Override default T get() { return m_203334_(); }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        @Override public T m_203334_() { return value; }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
