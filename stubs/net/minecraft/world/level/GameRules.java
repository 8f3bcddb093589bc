// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Rules registered with m_46189_; each GameRules instance keeps its own values, made from the registered defaults. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> RULES = new HashMap<>();
    private final Map<Key<?>, Value<?>> values = new HashMap<>();

    /** register */
    public static <T extends GameRules.Value<T>> GameRules.Key<T> m_46189_(String name, GameRules.Category cat, GameRules.Type<T> type) {
        Key<T> key = new Key<>(name);
        RULES.put(key, type);
        return key;
    }

    /** getRule (stand-in for the host as well: getRule(key).set(..)) */
    @SuppressWarnings("unchecked")
    public <T extends GameRules.Value<T>> T getRule(GameRules.Key<T> key) {
        return (T) values.computeIfAbsent(key, k -> RULES.get(k).factory.get());
    }

    /** Stand-in: the registered rules (all boolean here), which the server's /gamerule names. */
    @SuppressWarnings("unchecked")
    public static java.util.List<GameRules.Key<GameRules.BooleanValue>> booleanKeys() { return RULES.keySet().stream().map(k -> (Key<BooleanValue>) k).toList(); }

    /** getBoolean */
    public boolean m_46207_(GameRules.Key<GameRules.BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T extends GameRules.Value<T>> {
        private final String id;

        Key(String id) { this.id = id; }

        @Override
        public String toString() { return id; }
    }

    public static class Type<T extends GameRules.Value<T>> {
        private final Supplier<T> factory;

        Type(Supplier<T> factory) { this.factory = factory; }
    }

    public abstract static class Value<T extends GameRules.Value<T>> {
    }

    public static class BooleanValue extends GameRules.Value<GameRules.BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        /** create */
        public static GameRules.Type<GameRules.BooleanValue> m_46250_(boolean def) { return new Type<>(() -> new BooleanValue(def)); }

        public boolean get() { return value; }

        public void set(boolean value) { this.value = value; }
    }

    public enum Category { PLAYER }
}
