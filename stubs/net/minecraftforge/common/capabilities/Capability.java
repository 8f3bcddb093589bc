// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;

    public Capability(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
