/*
 * Turns a block state into a CompoundTag with NbtUtils, then passes that tag back to NbtUtils
 * together with a built-in registry value.
 */
package com.zenvavex.combatzone;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

public class TestNbtUtils {
    public static void test(BlockState state) {
        net.minecraft.nbt.CompoundTag tag = NbtUtils.m_129202_(state);
        // Any return value of this call is dropped.
        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag);
    }
}
