// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** solid (blocks movement) and occludes (full opaque cube) are the stand-in's whole block physics. */
public class Block implements ItemLike {
    public final boolean solid, occludes;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block() { this(true, true); }

    public Block(boolean solid, boolean occludes) {
        this.solid = solid;
        this.occludes = occludes;
        defaultState = stateOf(Map.of());
    }

    protected void setDefaultState(Map<Property<?>, Comparable<?>> values) { defaultState = stateOf(values); }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** Stand-in: the one state of this block with these property values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    /** Stand-in: the block entity this block carries (chests, signs), or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** asItem: the item registered under the block's id (registered on first use if Items has none). */
    @Override
    public Item m_5456_() {
        if (item == null) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
            if (id == null || this == Blocks.f_50016_) return Items.f_41852_;
            if (ForgeRegistries.ITEMS.containsKey(id)) item = ForgeRegistries.ITEMS.getValue(id);
            else ForgeRegistries.ITEMS.register(id, item = new Item(new Item.Properties()));
        }
        return item;
    }

    @Override
    public String toString() { return "Block{" + ForgeRegistries.BLOCKS.getKey(this) + "}"; }
}
