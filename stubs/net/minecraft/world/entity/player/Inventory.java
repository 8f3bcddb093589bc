// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armor (feet, legs, chest, head), 40 offhand. */
public class Inventory implements Container {
    public final Player f_35978_;
    public int f_35977_;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory(Player player) { f_35978_ = player; m_6211_(); }

    public int m_6643_() { return slots.length; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_; }
    public void m_6836_(int slot, ItemStack s) { slots[slot] = s; }
    public void m_6211_() { Arrays.fill(slots, ItemStack.f_41583_); }
    /** Fills matching stacks in the main slots, then empty ones; shrinks s by what was taken. True if all of it went in. */
    public boolean m_36054_(ItemStack s) {
        if (s.m_41619_()) return false;
        int max = s.m_41720_().m_41459_();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 36 && s.m_41613_() > 0; i++) {
                ItemStack t = slots[i];
                if (pass == 0 ? t.m_41619_() || !ItemStack.m_150942_(t, s) : !t.m_41619_()) continue;
                int n = Math.min(s.m_41613_(), max - (pass == 0 ? t.m_41613_() : 0));
                if (n <= 0) continue;
                if (pass == 0) t.m_41764_(t.m_41613_() + n);
                else { slots[i] = s.m_41777_(); slots[i].m_41764_(n); }
                s.m_41764_(s.m_41613_() - n);
            }
        }
        return s.m_41613_() == 0;
    }
    public boolean m_36063_(ItemStack s) {
        for (ItemStack t : slots) if (!t.m_41619_() && ItemStack.m_150942_(t, s)) return true;
        return false;
    }
}
