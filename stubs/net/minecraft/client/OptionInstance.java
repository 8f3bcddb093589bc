// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Keeps the option's value; set runs the update callback. */
public final class OptionInstance<T> {
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString, ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public static <T> TooltipSupplier<T> m_231498_() { return v -> null; }

    /** get / set (the host changes an option through these). */
    public T m_231551_() { return value; }
    public void m_231514_(T v) { value = v; onValueUpdate.accept(v); }

    public interface TooltipSupplier<T> { Tooltip apply(T value); }
    public interface CaptionBasedToString<T> { Component toString(Component caption, T value); }
    public interface ValueSet<T> {}
    public interface SliderableValueSet<T> extends ValueSet<T> {}
    public interface IntRangeBase extends SliderableValueSet<Integer> {}
    public record IntRange(int minInclusive, int maxInclusive) implements IntRangeBase {}
    public enum UnitDouble implements SliderableValueSet<Double> { INSTANCE }
}
