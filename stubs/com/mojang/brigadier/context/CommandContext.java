// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) { this.source = source; this.arguments = arguments; }
    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(v)) throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
        return clazz.cast(v);
    }

    /** Stand-in: a copy with one more parsed argument (parsing branches copy the context). */
    public CommandContext<S> with(String name, Object value) {
        Map<String, Object> m = new LinkedHashMap<>(arguments);
        m.put(name, value);
        return new CommandContext<>(source, m);
    }
}
