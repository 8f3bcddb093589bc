// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/** 27 slots; saved as an "Items" compound keyed by slot number. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];
    private final IItemHandler handler = new IItemHandler() {
        public int getSlots() { return items.length; }
        public ItemStack getStackInSlot(int slot) { return items[slot]; }
    };

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        m_6211_();
    }

    public int m_6643_() { return items.length; }

    public ItemStack m_8020_(int slot) { return items[slot]; }

    /**
     * Just stores; the game's chest also caps the count at the stack limit and marks itself
     * changed.
     */
    public void m_6836_(int slot, ItemStack s) { items[slot] = s; }

    public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }

    @Override
    public void m_142466_(CompoundTag tag) {
        m_6211_();
        CompoundTag list = tag.m_128469_("Items");
        for (int i = 0; i < items.length; i++) if (list.m_128441_("" + i)) items[i] = ItemStack.m_41712_(list.m_128469_("" + i));
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        CompoundTag list = new CompoundTag();
        for (int i = 0; i < items.length; i++) if (!items[i].m_41619_()) list.m_128365_("" + i, items[i].m_41739_(new CompoundTag()));
        tag.m_128365_("Items", list);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        // Only this chest's slots; Forge gives a double chest the joined inventory.
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> (T) handler) : super.getCapability(cap);
    }
}
