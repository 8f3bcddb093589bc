// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

/** A button that steps through its values on each press; the message shows caption and value. */
public class CycleButton<T> extends AbstractButton {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int w, int h, Component caption, List<T> values, Function<T, Component> toText, T value, OnValueChange<T> onValueChange) {
        super(x, y, w, h, Component.m_237110_("options.generic_value", caption, toText.apply(value)));
        this.caption = caption; this.values = values; this.toText = toText; this.value = value; this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<>(List.of(true, false), b -> Component.m_237115_(b ? "options.on" : "options.off"), initial);
    }

    @Override
    public void m_5691_() {
        // This stub always steps forward, unlike Minecraft, which steps backward through the
        // values when Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        m_93666_(Component.m_237110_("options.generic_value", caption, toText.apply(value)));
        onValueChange.m_168965_(this, value);
    }

    public interface OnValueChange<T> { void m_168965_(CycleButton<T> btn, T value); }

    public static class Builder<T> {
        private final List<T> values;
        private final Function<T, Component> toText;
        private final T initial;

        Builder(List<T> values, Function<T, Component> toText, T initial) { this.values = values; this.toText = toText; this.initial = initial; }

        public CycleButton<T> m_168936_(int x, int y, int w, int h, Component caption, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, w, h, caption, values, toText, initial, onChange);
        }
    }
}
