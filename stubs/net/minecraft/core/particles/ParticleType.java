// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
