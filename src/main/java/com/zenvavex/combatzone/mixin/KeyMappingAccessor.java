/*
 * Mixin accessor giving static access to KeyMapping's ALL map; the AssertionError body is replaced
 * once the mixin applies.
 */
package com.zenvavex.combatzone.mixin;

import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    @Accessor("ALL")
    static Map<String, KeyMapping> combatzone$getAll() {
        throw new AssertionError();
    }
}
