// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public abstract class Entity {
    private static int counter;
    private final EntityType<?> type;
    public Level f_19853_;
    private final int id = ++counter;
    protected UUID uuid = UUID.randomUUID();
    public int f_19797_;
    public boolean f_19862_;
    public double f_19854_, f_19855_, f_19856_, f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    private double x, y, z;
    private float yRot, xRot;
    protected float eyeHeight;
    private Vec3 motion = new Vec3(0, 0, 0);
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData, data = new CompoundTag();
    /**
     * onGround starts true in this stub, while in Minecraft a new entity starts with it false.
     */
    private boolean removed, onGround = true, noGravity, invulnerable, invisible, glowing, customNameVisible;
    private Component customName;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.f_19853_ = level; eyeHeight = type.m_20679_() * 0.85f; }

    public int m_19879_() { return id; }
    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public UUID m_20148_() { return uuid; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double m_20188_() { return y + eyeHeight; }
    public AABB m_20191_() { double w = type.m_20678_() / 2.0; return new AABB(x - w, y, z - w, x + w, y + type.m_20679_(), z + w); }
    public MinecraftServer m_20194_() { return f_19853_ instanceof ServerLevel s ? s.m_7654_() : null; }
    public float m_20206_() { return type.m_20679_(); }
    /** Writes the entity's own data (what load() last took in) into the tag. */
    public CompoundTag m_20240_(CompoundTag tag) { for (String k : data.m_128431_()) tag.m_128365_(k, data.m_128423_(k).m_6426_()); return tag; }
    /**
     * Only keeps a copy of the tag; Minecraft's load reads position, motion, rotation, UUID, tags
     * and more from it.
     */
    public void m_20258_(CompoundTag tag) { data = tag.m_6426_(); }
    public void m_20242_(boolean b) { noGravity = b; }
    public boolean m_20068_() { return noGravity; }
    /**
     * partialTick is ignored and the current rotation used, where Minecraft blends from the
     * previous tick's rotation.
     */
    public Vec3 m_20252_(float partialTick) {
        double f = Math.toRadians(xRot), g = Math.toRadians(-yRot);
        return new Vec3(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }
    public double m_20275_(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    /**
     * partialTick is ignored here; Minecraft blends between the previous and current position.
     */
    public final Vec3 m_20299_(float partialTick) { return m_146892_(); }
    public final Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public boolean m_20310_(int level) { return false; }
    public void m_20331_(boolean b) { invulnerable = b; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20334_(double x, double y, double z) { motion = new Vec3(x, y, z); }
    public Vec3 m_20184_() { return motion; }
    public void m_20340_(boolean b) { customNameVisible = b; }
    public boolean m_20151_() { return customNameVisible; }
    public boolean m_20069_() { return false; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean b) { onGround = b; }
    public boolean m_6069_() { return false; }
    public void m_146870_() { removed = true; }
    public boolean m_213877_() { return removed; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float r) { yRot = r; }
    public void m_146926_(float r) { xRot = r; }
    public void m_146915_(boolean b) { glowing = b; }
    public boolean m_142038_() { return glowing; }
    public void m_213846_(Component c) {}
    /**
     * Plays nothing in this stub; Minecraft plays the sound at the entity unless it is silent.
     */
    public void m_5496_(SoundEvent e, float volume, float pitch) {}
    public void m_5616_(float yHeadRot) {}
    public boolean m_5833_() { return false; }
    public Team m_5647_() { return f_19853_.m_6188_().m_83500_(m_6302_()); }
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }
    public boolean m_6084_() { return !removed; }
    public EntityType<?> m_6095_() { return type; }
    public String m_6302_() { return uuid.toString(); }
    public void m_6593_(Component name) { customName = name; }
    public Component m_7770_() { return customName; }
    public void m_6842_(boolean b) { invisible = b; }
    public boolean m_20145_() { return invisible; }
    public Component m_7755_() { return customName != null ? customName : type.m_20676_(); }
    public Level m_9236_() { return f_19853_; }
    public DamageSources m_269291_() { return new DamageSources(); }
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }
    public void revive() { removed = false; }
    /** One game tick (called by the host): counts it and remembers the last position and rotation. */
    public void m_8119_() { f_19797_++; f_19790_ = f_19854_ = x; f_19791_ = f_19855_ = y; f_19792_ = f_19856_ = z; f_19859_ = yRot; f_19860_ = xRot; }
    public String toString() { return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
