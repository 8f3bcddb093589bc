// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

/** name and parse(String) are stand-in helpers (NBT block-state round trip). */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String name() { return name; }

    public abstract Optional<T> parse(String value);
}
