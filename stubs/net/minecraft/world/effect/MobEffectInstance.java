// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/**
 * No equals here, so instances compare by identity; Minecraft's compares effect, duration,
 * amplifier and ambient.
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect e, int duration, int amplifier, boolean ambient, boolean visible) { this(e, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect e, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = e; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
    }
    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    /** One tick; duration -1 is infinite. Returns whether the effect is still active. */
    public boolean m_19552_(LivingEntity entity, Runnable onUpdate) { if (duration > 0) duration--; return duration != 0; }
    /**
     * Orders by duration alone, unlike Minecraft, which also weighs ambient and infinite effects.
     */
    public int compareTo(MobEffectInstance o) { return Integer.compare(duration, o.duration); }
    public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
