// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("minecraft", "air"));
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(new ResourceLocation("minecraft", "air"));
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(new ResourceLocation("minecraft", "pig"));

    static {
        // The constant holders register their entries when initialised; load them now (after the fields above).
        ClassLoader loader = ForgeRegistries.class.getClassLoader();
        for (String name : new String[] {"net.minecraft.world.item.Items", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityType"}) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }
}
