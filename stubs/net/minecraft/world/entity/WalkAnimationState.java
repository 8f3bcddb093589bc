// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;

    public void m_267771_(float speed) { this.speed = speed; }
    public void m_267566_(float target, float scale) { speed += (Math.min(target, 1f) - speed) * scale; position += speed; }
    public float m_267731_() { return speed; }
    public float m_267756_() { return position; }
}
