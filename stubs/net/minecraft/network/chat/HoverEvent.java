// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }
    public Action<?> getAction() { return action; }
    public Object getValue() { return value; }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{" + action.name + ", " + value + "}"; }

    /**
     * Only the show_text action exists in this stub; Minecraft also has show_item and show_entity
     * actions.
     */
    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        final String name;

        private Action(String name) { this.name = name; }
        public String getName() { return name; }
    }
}
