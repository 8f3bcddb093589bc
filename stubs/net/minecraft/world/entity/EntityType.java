// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<IronGolem> f_20460_ = reg("iron_golem", IronGolem::new, 1.4f, 2.7f);
    public static final EntityType<ItemEntity> f_20461_ = reg("item", ItemEntity::new, 0.25f, 0.25f);
    public static final EntityType<LightningBolt> f_20465_ = reg("lightning_bolt", LightningBolt::new, 0, 0);
    public static final EntityType<Villager> f_20492_ = reg("villager", Villager::new, 0.6f, 1.95f);
    public static final EntityType<Zombie> f_20501_ = reg("zombie", Zombie::new, 0.6f, 1.95f);
    public static final EntityType<Skeleton> f_20524_ = reg("skeleton", Skeleton::new, 0.6f, 1.99f);
    public static final EntityType<ArmorStand> f_20529_ = reg("armor_stand", ArmorStand::new, 0.5f, 1.975f);
    public static final EntityType<Player> f_20532_ = reg("player", null, 0.6f, 1.8f);
    public static final EntityType<Display.BlockDisplay> f_268573_ = reg("block_display", Display.BlockDisplay::new, 0, 0);
    public static final EntityType<Display.TextDisplay> f_268607_ = reg("text_display", Display.TextDisplay::new, 0, 0);
    public static final EntityType<Display.ItemDisplay> f_268643_ = reg("item_display", Display.ItemDisplay::new, 0, 0);
    public static final EntityType<Interaction> f_271243_ = reg("interaction", Interaction::new, 1, 1);

    static {
        // Other vanilla ids the mod names (plain mobs), the arrow the host shoots, and pig, the registry's default.
        EntityType.<Zombie>reg("husk", Zombie::new, 0.6f, 1.95f);
        // husk and drowned create plain Zombie instances here, unlike Minecraft, where these types
        // create Husk and Drowned.
        EntityType.<Zombie>reg("drowned", Zombie::new, 0.6f, 1.95f);
        // These ids create anonymous Monster, Mob, PathfinderMob or Projectile subclasses, unlike
        // Minecraft, which creates Spider, Creeper, WitherBoss, EnderDragon, Pig and Arrow.
        EntityType.<Monster>reg("spider", (t, l) -> new Monster(t, l) {}, 1.4f, 0.9f);
        EntityType.<Monster>reg("creeper", (t, l) -> new Monster(t, l) {}, 0.6f, 1.7f);
        EntityType.<Monster>reg("wither", (t, l) -> new Monster(t, l) {}, 0.9f, 3.5f);
        EntityType.<Mob>reg("ender_dragon", (t, l) -> new Mob(t, l) {}, 16, 8);
        EntityType.<PathfinderMob>reg("pig", (t, l) -> new PathfinderMob(t, l) {}, 0.9f, 0.9f);
        EntityType.<Projectile>reg("arrow", (t, l) -> new Projectile(t, l) {}, 0.5f, 0.5f);
    }

    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height) { this.factory = factory; this.width = width; this.height = height; }

    private static <T extends Entity> EntityType<T> reg(String id, BiFunction<EntityType<T>, Level, T> factory, float w, float h) {
        EntityType<T> t = new EntityType<>(factory, w, h);
        ForgeRegistries.ENTITY_TYPES.register("minecraft:" + id, t);
        return t;
    }

    public T m_20615_(Level level) { return factory == null ? null : factory.apply(this, level); }
    public Component m_20676_() { return Component.m_237115_("entity." + ForgeRegistries.ENTITY_TYPES.getKey(this).toString().replace(':', '.')); }
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }
    public String toString() { return String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(this)); }
}
