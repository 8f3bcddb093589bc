/*
 * Restores an arena's blocks from a saved gzip map file, spreading the writes over server ticks.
 * queueReset reads the file on a background thread into a list of positioned block states, then
 * hands that list back to the server thread as a ResetSession. onServerTick advances every session
 * each tick and drops the finished ones. Arenas being read sit in loadingArenas and running
 * sessions sit in activeResets, and isLocked checks both. The server-stopping hook finishes any
 * running session at once.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class MapResetManager {

    /**
     * Keyed by arena name. It is only read or changed on the server thread, since the loader adds
     * to it through the server's execute.
     */
    private static final Map<String, ResetSession> activeResets = new HashMap<>();
    /**
     * Synchronized because the background loader removes names from it while the server thread
     * reads it.
     */
    private static final Set<String> loadingArenas = Collections.synchronizedSet(new HashSet<>());
    private static final int BLOCKS_PER_TICK = 1000;

    public static void queueReset(String arenaName, String mapName, ServerLevel level) {
        // Arena names are reserved here before the file is read, so a second call during loading
        // or restoring does nothing.
        if (activeResets.containsKey(arenaName) || loadingArenas.contains(arenaName)) return;
        loadingArenas.add(arenaName);

        File f = new File("config/combat_zone_maps", mapName + ".dat");
        if (!f.exists()) {
            loadingArenas.remove(arenaName);
            return;
        }

        // Layout: a version int, six bound ints, the palette size, NBT palette entries, then one
        // palette index per block, looping x, then y, then z, inclusive of both bounds. Versions 2
        // and up add a flag after each index, followed by block-entity NBT when the flag is set.
        CompletableFuture.runAsync(() -> {
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(f)))) {
                int version = in.readInt();
                int minX = in.readInt();
                int minY = in.readInt();
                int minZ = in.readInt();
                int maxX = in.readInt();
                int maxY = in.readInt();
                int maxZ = in.readInt();

                int paletteSize = in.readInt();
                BlockState[] palette = new BlockState[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                    CompoundTag nbt = NbtIo.m_128928_(in);
                    palette[i] = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), nbt);
                }

                List<BlockData> blocks = new ArrayList<>();
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            int paletteIndex = in.readInt();
                            CompoundTag entityTag = null;
                            if (version >= 2) {
                                boolean hasEntity = in.readBoolean();
                                if (hasEntity) {
                                    entityTag = NbtIo.m_128928_(in);
                                }
                            }
                            // Indices outside the palette, negative ones included, are skipped, so
                            // no block is queued for that position.
                            if (paletteIndex >= 0 && paletteIndex < palette.length) {
                                blocks.add(new BlockData(new BlockPos(x, y, z), palette[paletteIndex], entityTag));
                            }
                        }
                    }
                }

                // Registering the session on the server thread keeps activeResets off the loader
                // thread. The name leaves loadingArenas in the same task, so isLocked sees no gap.
                level.m_7654_().execute(() -> {
                    loadingArenas.remove(arenaName);
                    activeResets.put(arenaName, new ResetSession(arenaName, mapName, level, blocks));
                    // Очищаем только ТУ арену, которая перезагружается
                    GameManager.cleanupArenaEntities(arenaName, level, true);
                    SignHandler.updateArenaSigns(arenaName);
                });

            } catch (Exception e) {
                // On a read or parse error the reservation is released, so the arena can be queued
                // again.
                loadingArenas.remove(arenaName);
                e.printStackTrace();
            }
        });
    }

    /**
     * Locks by map name, not by arena name, so every arena on the same map stays locked while any
     * one of them is loading or restoring.
     */
    public static boolean isLocked(String arenaName) {
        GameData.ArenaData ad = CombatZoneMod.data.arenas.get(arenaName);
        if (ad == null) return false;
        String mapName = ad.mapName;
        for (ResetSession session : activeResets.values()) {
            if (session.mapName.equals(mapName)) return true;
        }
        synchronized (loadingArenas) {
            for (String loadingArena : loadingArenas) {
                GameData.ArenaData lad = CombatZoneMod.data.arenas.get(loadingArena);
                if (lad != null && lad.mapName.equals(mapName)) return true;
            }
        }
        return false;
    }

    public static int getProgress(String arenaName) {
        ResetSession session = activeResets.get(arenaName);
        if (session == null) return 100;
        // Integer percent truncated toward zero, e.g. index 250 of 1000 blocks gives 25. An empty
        // list, or no session at all, reports 100.
        return session.blocks.isEmpty() ? 100 : (int) ((double) session.currentIndex / session.blocks.size() * 100);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || activeResets.isEmpty()) return;

        List<String> finished = new ArrayList<>();

        // Finished names are collected first and removed after the loop, because removing from the
        // map while iterating its entry set would throw.
        for (Map.Entry<String, ResetSession> entry : activeResets.entrySet()) {
            ResetSession session = entry.getValue();
            if (session.tick()) {
                finished.add(entry.getKey());
            }
        }
        for (String arena : finished) {
            activeResets.remove(arena);
            SignHandler.updateArenaSigns(arena);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (activeResets.isEmpty()) return;
        for (ResetSession session : activeResets.values()) session.forceFinish();
        activeResets.clear();
    }

    private static class BlockData {
        final BlockPos pos;
        final BlockState state;
        final CompoundTag entityTag;
        BlockData(BlockPos pos, BlockState state, CompoundTag tag) {
            this.pos = pos;
            this.state = state;
            this.entityTag = tag;
        }
    }

    /**
     * Walks the block list once, in file order, using currentIndex as the cursor that persists
     * between ticks.
     */
    private static class ResetSession {
        final String arenaName;
        final String mapName;
        final ServerLevel level;
        final List<BlockData> blocks;
        int currentIndex = 0;

        ResetSession(String arenaName, String mapName, ServerLevel level, List<BlockData> blocks) {
            this.arenaName = arenaName;
            this.mapName = mapName;
            this.level = level;
            this.blocks = blocks;
        }

        boolean tick() {
            int blocksSetThisTick = 0;
            int blocksCheckedThisTick = 0;
            // Caps both writes and checks per tick: 1000 changed blocks, and 50,000 looked-at
            // blocks. A region that already matches moves 50,000 entries per tick with no writes.
            int maxChecksPerTick = BLOCKS_PER_TICK * 50;

            while (currentIndex < blocks.size() && blocksSetThisTick < BLOCKS_PER_TICK && blocksCheckedThisTick < maxChecksPerTick) {
                BlockData data = blocks.get(currentIndex);
                blocksCheckedThisTick++;
                BlockState current = level.m_8055_(data.pos);
                // States are compared by reference. Any block carrying entity NBT is always
                // written again, so its stored data is reapplied even when the state already
                // matches.
                if (current != data.state || data.entityTag != null) {
                    level.m_7731_(data.pos, data.state, 3);
                    if (data.entityTag != null) {
                        BlockEntity be = level.m_7702_(data.pos);
                        if (be != null) {
                            be.m_142466_(data.entityTag);
                            be.m_6596_();
                        }
                    }
                    blocksSetThisTick++;
                }
                currentIndex++;
            }
            // Entity cleanup runs again once the last block is placed. The caller then removes the
            // session and updates the signs.
            if (currentIndex >= blocks.size()) {
                GameManager.cleanupArenaEntities(arenaName, level, true);
                return true;
            }
            return false;
        }

        /**
         * Does the same work as tick but without either cap, finishing in one call.
         */
        void forceFinish() {
            while (currentIndex < blocks.size()) {
                BlockData data = blocks.get(currentIndex);
                BlockState current = level.m_8055_(data.pos);
                if (current != data.state || data.entityTag != null) {
                    level.m_7731_(data.pos, data.state, 3);
                    if (data.entityTag != null) {
                        BlockEntity be = level.m_7702_(data.pos);
                        if (be != null) {
                            be.m_142466_(data.entityTag);
                            be.m_6596_();
                        }
                    }
                }
                currentIndex++;
            }
            GameManager.cleanupArenaEntities(arenaName, level, true);
        }
    }
}
