// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.scores;

public class Score {
    private int score;

    public void m_83402_(int v) { score = v; }
    public int m_83400_() { return score; }
}
