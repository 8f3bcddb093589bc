// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
