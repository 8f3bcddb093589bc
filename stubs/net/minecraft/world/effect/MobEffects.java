// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19596_ = e("speed");
    public static final MobEffect f_19597_ = e("slowness");
    public static final MobEffect f_19599_ = e("mining_fatigue");
    public static final MobEffect f_19600_ = e("strength");
    public static final MobEffect f_19603_ = e("jump_boost");
    public static final MobEffect f_19605_ = e("regeneration");
    public static final MobEffect f_19606_ = e("resistance");
    public static final MobEffect f_19610_ = e("blindness");
    public static final MobEffect f_19614_ = e("poison");
    public static final MobEffect f_19615_ = e("wither");
    public static final MobEffect f_19618_ = e("saturation");
    public static final MobEffect f_19619_ = e("glowing");
    public static final MobEffect f_19591_ = e("slow_falling");
    public static final MobEffect f_216964_ = e("darkness");

    /**
     * These effects sit in no registry and carry only a description id; Minecraft's also have a
     * category and colour and are registered.
     */
    private static MobEffect e(String id) { return new MobEffect("effect.minecraft." + id); }
}
