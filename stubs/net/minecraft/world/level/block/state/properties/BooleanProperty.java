// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) { super(name); }

    @Override
    public Optional<Boolean> parse(String value) {
        return "true".equals(value) || "false".equals(value) ? Optional.of(Boolean.parseBoolean(value)) : Optional.empty();
    }
}
