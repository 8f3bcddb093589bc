// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final GameProfile profile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        uuid = profile.getId();
        eyeHeight = 1.62f;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        m_146922_(yRot);
        m_21051_(Attributes.f_22281_).m_22100_(1);
        m_21051_(Attributes.f_22279_).m_22100_(0.1);
    }

    public Inventory m_150109_() { return inventory; }
    public GameProfile m_36316_() { return profile; }
    public FoodData m_36324_() { return foodData; }
    /** Drops the stack as an ItemEntity at the player's eyes, added to the level. */
    public ItemEntity m_36176_(ItemStack s, boolean includeThrowerName) {
        if (s.m_41619_()) return null;
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), s);
        m_9236_().m_7967_(e);
        return e;
    }
    /**
     * Empty in this stub, so no text reaches anyone; in Minecraft this shows the message to the
     * player in chat or the action bar.
     */
    public void m_5661_(Component c, boolean actionBar) {}
    /**
     * Empty in this stub, so no sound plays; in Minecraft this plays the sound to this player.
     */
    public void m_6330_(SoundEvent e, SoundSource src, float volume, float pitch) {}
    /**
     * Always false in this stub; in Minecraft this reflects the player's game mode.
     */
    public boolean m_7500_() { return false; }
    public String m_6302_() { return profile.getName(); }
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    public ItemStack m_6844_(EquipmentSlot slot) { return inventory.m_8020_(index(slot)); }
    public void m_8061_(EquipmentSlot slot, ItemStack s) { inventory.m_6836_(index(slot), s); }

    private int index(EquipmentSlot slot) {
        return switch (slot.m_20743_()) {
            case ARMOR -> 36 + slot.m_20749_();
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.f_35977_ : 40;
        };
    }
}
