// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5, exhaustion;

    public int m_38702_() { return foodLevel; }
    public void m_38703_(float e) { exhaustion = Math.min(exhaustion + e, 40); }
    public void m_38705_(int food) { foodLevel = food; }
    public void m_38717_(float sat) { saturation = sat; }
    public float m_38722_() { return saturation; }
    public float m_150380_() { return exhaustion; }
}
