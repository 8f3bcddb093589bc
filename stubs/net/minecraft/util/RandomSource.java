// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double m_188500_();
    int m_188503_(int bound);

    /** create() */
    static RandomSource m_216327_() {
        Random r = new Random();
        return new RandomSource() {
            public double m_188500_() { return r.nextDouble(); }
            public int m_188503_(int bound) { return r.nextInt(bound); }
        };
    }
}
