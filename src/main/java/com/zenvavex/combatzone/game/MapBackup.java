package com.zenvavex.combatzone.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Saves a map's blocks to config/combat_zone_maps/<map>.dat and puts them back. The file layout is
 * the one MapResetManager reads: version 2, inclusive min/max bounds, a palette of block-state
 * tags, then per position (x outermost, z innermost) a palette index, a block-entity flag and the
 * optional block-entity tag.
 */
public class MapBackup {

    /**
     * Returns the number of positions saved, or -1 if anything fails.
     */
    public static int saveMap(String mapName, BlockPos pos1, BlockPos pos2, ServerLevel level) {
        int minX = Math.min(pos1.m_123341_(), pos2.m_123341_()), maxX = Math.max(pos1.m_123341_(), pos2.m_123341_());
        int minY = Math.min(pos1.m_123342_(), pos2.m_123342_()), maxY = Math.max(pos1.m_123342_(), pos2.m_123342_());
        int minZ = Math.min(pos1.m_123343_(), pos2.m_123343_()), maxZ = Math.max(pos1.m_123343_(), pos2.m_123343_());
        File dir = new File("config/combat_zone_maps");
        dir.mkdirs();
        try {
            // The palette is only complete after every position was read, so the entries are
            // buffered and written after it.
            Map<BlockState, Integer> index = new HashMap<>();
            List<BlockState> palette = new ArrayList<>();
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            DataOutputStream entryOut = new DataOutputStream(entries);
            int count = 0;
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        entryOut.writeInt(index.computeIfAbsent(level.m_8055_(pos), s -> { palette.add(s); return palette.size() - 1; }));
                        BlockEntity be = level.m_7702_(pos);
                        entryOut.writeBoolean(be != null);
                        if (be != null) NbtIo.m_128941_(be.m_187482_(), entryOut);
                        count++;
                    }
                }
            }
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(dir, mapName + ".dat"))))) {
                out.writeInt(2);
                out.writeInt(minX); out.writeInt(minY); out.writeInt(minZ);
                out.writeInt(maxX); out.writeInt(maxY); out.writeInt(maxZ);
                out.writeInt(palette.size());
                for (BlockState state : palette) NbtIo.m_128941_(NbtUtils.m_129202_(state), out);
                entries.writeTo(out);
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Puts every saved block back at once, on the calling thread. A missing file does nothing.
     * MapResetManager.queueReset is the per-arena, throttled variant.
     */
    public static void restoreMap(String mapName, ServerLevel level) {
        File f = new File("config/combat_zone_maps", mapName + ".dat");
        if (!f.exists()) return;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(f)))) {
            int version = in.readInt();
            int minX = in.readInt(), minY = in.readInt(), minZ = in.readInt();
            int maxX = in.readInt(), maxY = in.readInt(), maxZ = in.readInt();
            BlockState[] palette = new BlockState[in.readInt()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), NbtIo.m_128928_(in));
            }
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        int paletteIndex = in.readInt();
                        CompoundTag entityTag = version >= 2 && in.readBoolean() ? NbtIo.m_128928_(in) : null;
                        // Same as MapResetManager: an index outside the palette leaves the block alone.
                        if (paletteIndex < 0 || paletteIndex >= palette.length) continue;
                        BlockPos pos = new BlockPos(x, y, z);
                        level.m_7731_(pos, palette[paletteIndex], 3);
                        BlockEntity be = entityTag != null ? level.m_7702_(pos) : null;
                        if (be != null) {
                            be.m_142466_(entityTag);
                            be.m_6596_();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
