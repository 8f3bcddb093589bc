// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.core.particles;

/** Constants are named by their field (the stand-in does not know which vanilla particle each one is). */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("f_123744_");
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("f_123750_");
}
