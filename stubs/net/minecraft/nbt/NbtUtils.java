// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** Block states as {Name:"ns:id",Properties:{name:"value",...}}. */
public final class NbtUtils {
    private NbtUtils() {}

    /** writeBlockState */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            // Each value is written as its toString() lower-cased; the real class writes the name
            // its Property gives for that value (Property.getName).
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet())
                props.m_128359_(e.getKey().name(), e.getValue().toString().toLowerCase());
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    /** readBlockState: unknown or missing Name gives air; unknown properties or values are skipped. */
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        Block block = tag.m_128425_("Name", 8) ? blocks.lookup(new ResourceLocation(tag.m_128461_("Name"))) : null;
        BlockState state = (block == null ? Blocks.f_50016_ : block).m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String key : props.m_128431_())
            for (Property<?> p : state.getValues().keySet())
                if (p.name().equals(key)) state = set(state, p, props.m_128461_(key));
        return state;
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value) {
        // A value that fails to parse is skipped silently here; the real class also logs a warning
        // for it.
        return p.parse(value).map(v -> state.m_61124_(p, v)).orElse(state);
    }
}
