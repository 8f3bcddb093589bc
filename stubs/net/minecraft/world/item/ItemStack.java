// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    /** of: reads what save() wrote (id, Count, tag); an unreadable tag gives EMPTY. */
    public static ItemStack m_41712_(CompoundTag t) {
        try {
            ItemStack s = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(t.m_128461_("id"))), t.m_128445_("Count"));
            if (t.m_128425_("tag", 10)) s.tag = t.m_128469_("tag").m_6426_();
            return s;
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag); }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public CompoundTag m_41739_(CompoundTag t) {
        t.m_128359_("id", String.valueOf(ForgeRegistries.ITEMS.getKey(m_41720_())));
        t.m_128344_("Count", (byte) count);
        if (tag != null) t.m_128365_("tag", tag.m_6426_());
        return t;
    }
    public CompoundTag serializeNBT() { return m_41739_(new CompoundTag()); }
    public boolean m_41763_() { return !m_41619_() && item.m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    public int m_41776_() { return m_41720_().m_41462_(); }
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    public void m_41751_(CompoundTag tag) { this.tag = tag; }
    /** The custom name (display.Name, a JSON component) if set, else the item's description key as a translatable. */
    public Component m_41786_() {
        if (m_41788_()) {
            // If the name fails to parse, it stays in the tag here and the description key is used
            // instead; the game removes display.Name in that case.
            try { return Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name")); } catch (RuntimeException ignored) {}
        }
        return Component.m_237115_(m_41720_().m_5524_());
    }
    public boolean m_41788_() { return tag != null && tag.m_128469_("display").m_128425_("Name", 8); }
    public ItemStack m_41714_(Component name) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_("display", 10)) t.m_128365_("display", new CompoundTag());
        t.m_128469_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
