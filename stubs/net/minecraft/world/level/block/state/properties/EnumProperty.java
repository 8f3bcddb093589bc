// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final Class<T> type;

    public EnumProperty(String name, Class<T> type) { super(name); this.type = type; }

    @Override
    public Optional<T> parse(String value) {
        return Arrays.stream(type.getEnumConstants()).filter(c -> c.name().equalsIgnoreCase(value)).findFirst();
    }
}
