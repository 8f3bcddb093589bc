// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(), f_21346_ = new GoalSelector();
    private final LookControl lookControl = new LookControl();
    private final PathNavigation navigation = new GroundPathNavigation();
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity m_5448_() { return target; }
    /**
     * Sets the target directly; Forge first posts a change-target event that can cancel or replace
     * it.
     */
    public void m_6710_(LivingEntity target) { this.target = target; }
    /** Drops and pathfinding are not simulated. */
    public void m_21409_(EquipmentSlot slot, float chance) {}
    public void m_21441_(BlockPathTypes type, float malus) {}
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    public LookControl m_21563_() { return lookControl; }
    public PathNavigation m_21573_() { return navigation; }
    public Sensing m_21574_() { return sensing; }
}
