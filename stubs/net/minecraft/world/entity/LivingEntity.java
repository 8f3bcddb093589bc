// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHealEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorption;
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); health = m_21233_(); }

    /**
     * Only armor maps to its own slot here; in Minecraft a shield also maps to OFFHAND and an
     * elytra to CHEST.
     */
    public static EquipmentSlot m_147233_(ItemStack s) { return s.m_41720_() instanceof ArmorItem a ? a.m_40402_() : EquipmentSlot.MAINHAND; }
    /** Heals unless a LivingHealEvent listener cancels it (as Forge does). */
    public void m_5634_(float amount) {
        // The event carries no amount, so listeners can only cancel; in Forge they can also change
        // the healed amount.
        if (!MinecraftForge.EVENT_BUS.post(new LivingHealEvent(this)) && health > 0) m_21153_(health + amount);
    }
    public float m_6103_() { return absorption; }
    public void m_7911_(float amount) { absorption = Math.max(0, amount); }
    /**
     * Replaces any existing effect and always returns true, unlike Minecraft, which merges with
     * the current effect and can refuse it.
     */
    public boolean m_7292_(MobEffectInstance e) { effects.put(e.m_19544_(), e); return true; }
    public boolean m_21023_(MobEffect e) { return effects.containsKey(e); }
    public MobEffectInstance m_21124_(MobEffect e) { return effects.get(e); }
    public boolean m_21195_(MobEffect e) { return effects.remove(e) != null; }
    public boolean m_21219_() { boolean any = !effects.isEmpty(); effects.clear(); return any; }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    /**
     * Creates a missing attribute on demand; Minecraft returns null for one the entity lacks.
     */
    public AttributeInstance m_21051_(Attribute a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    public double m_21133_(Attribute a) { return m_21051_(a).m_22135_(); }
    public ItemStack m_21120_(InteractionHand h) { return m_6844_(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21153_(float hp) { health = Math.max(0, Math.min(hp, m_21233_())); }
    public float m_21223_() { return health; }
    public boolean m_21224_() { return health <= 0; }
    public boolean m_6084_() { return super.m_6084_() && health > 0; }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity e) { lastHurtByMob = e; }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public void m_8061_(EquipmentSlot slot, ItemStack s) { equipment.put(slot, s); }
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    /** One tick: effects count down and expire. */
    public void m_8119_() { super.m_8119_(); f_20884_ = f_20883_; f_20886_ = f_20885_; effects.values().removeIf(e -> !e.m_19552_(this, () -> {})); }
}
