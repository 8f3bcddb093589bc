package com.zenvavex.combatzone.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Caches wall cells of the current arena, scanned once per arena name.
 */
public class MinimapHandler {
    private static String lastArena = "";
    private static List<int[]> walls = new ArrayList<>();
    private static int minX, minZ, width, height;

    public static void update(String arenaName, BlockPos p1, BlockPos p2) {
        // Only a name change, or an update after one that could not scan, triggers a rescan; new
        // bounds under a scanned name are not picked up.
        if (!arenaName.equals(lastArena)) {
            lastArena = arenaName;
            walls.clear();
            
            // Without bounds or a level the name is unset again, so a later update scans.
            if (arenaName.isEmpty() || p1 == null || p2 == null || p1.equals(BlockPos.f_121853_)) {
                lastArena = "";
                return;
            }

            Minecraft mc = Minecraft.m_91087_();
            Level level = mc.f_91073_;
            if (level == null) { lastArena = ""; return; }

            minX = Math.min(p1.m_123341_(), p2.m_123341_());
            int maxX = Math.max(p1.m_123341_(), p2.m_123341_());
            minZ = Math.min(p1.m_123343_(), p2.m_123343_());
            int maxZ = Math.max(p1.m_123343_(), p2.m_123343_());
            int minY = Math.min(p1.m_123342_(), p2.m_123342_());
            int maxY = Math.max(p1.m_123342_(), p2.m_123342_());

            // Inclusive bounds: corners at x=0 and x=9 give width 10.
            width = maxX - minX + 1;
            height = maxZ - minZ + 1;

            // One horizontal slice 40% up the box. Example: minY 60, maxY 80 gives 68.
            int scanY = (int) (minY + (maxY - minY) * 0.4);

            int step = 1;
            if (width > 200 || height > 200) {
                step = 2; // Sample every other block on large arenas
            }

            for (int x = minX; x <= maxX; x += step) {
                for (int z = minZ; z <= maxZ; z += step) {
                    BlockPos pos = new BlockPos(x, scanY, z);
                    BlockState state = level.m_8055_(pos);

                    if (!state.m_60795_() && state.m_60815_()) {
                        // Cells are stored relative to minX/minZ, so they range from 0 to width-1
                        // and 0 to height-1.
                        walls.add(new int[]{x - minX, z - minZ});
                    } else if (level.m_8055_(pos.m_7495_()).m_60795_()) {
                        // Open drop below; nothing is recorded for it
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, which is cleared on the next rescan.
     */
    public static List<int[]> getWalls() {
        return walls;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getMinX() {
        return minX;
    }

    public static int getMinZ() {
        return minZ;
    }
}
