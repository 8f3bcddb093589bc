/*
 * Places and refreshes leaderboard text displays whose entries live in
 * CombatZoneMod.stats.leaderboards and are persisted with stats.save(). createLeaderboard spawns a
 * display entity, records its UUID with the lower-cased type under the arena name global, then
 * renders it at once. removeNearestByType drops the closest matching entry together with its
 * entity, and updateAll re-renders every recorded board. Rendering finds the entity by UUID,
 * builds a ranked text from the stats maps and writes it into the entity's text NBT. Arena lookups
 * by position read map bounds from GameManager data.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

public class LeaderboardManager {

    /**
     * Number of ranked lines on every board; slots beyond the available data are padded with a
     * placeholder line.
     */
    private static final int MAX_ENTRIES = 10;

    public static void createLeaderboard(Player player, String type) {
        // Nothing is created or saved unless the player's level is a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        BlockPos pos = player.m_20183_();

        // Created leaderboards are always stored as global
        String arenaName = "global";

        Display.TextDisplay textDisplay = EntityType.f_268607_.m_20615_(level);
        if (textDisplay != null) {
            // Centres the display on the block and raises it two blocks: a player at block (10,
            // 64, -3) gives (10.5, 66.0, -2.5).
            textDisplay.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 2.0, pos.m_123343_() + 0.5);
            // Settings are applied by saving the entity to a tag, editing billboard and
            // view_range, and loading the tag back.
            CompoundTag nbt = new CompoundTag();
            textDisplay.m_20240_(nbt);
            nbt.m_128359_("billboard", "center");
            nbt.m_128350_("view_range", 64.0f);
            textDisplay.m_20258_(nbt);
            // The entity has to be added before updateLeaderboard runs, because that method finds
            // it again by UUID.
            level.m_7967_(textDisplay);

            // The type is stored lower-cased so the exact comparisons in generateText match, e.g.
            // Kills becomes kills, while the chat message still echoes the type as typed.
            StatsData.LeaderboardInfo info = new StatsData.LeaderboardInfo(pos, type.toLowerCase(), textDisplay.m_20148_(), arenaName);
            CombatZoneMod.stats.leaderboards.add(info);
            CombatZoneMod.stats.save();
            updateLeaderboard(level, info);
            player.m_213846_(Component.m_237110_("combat_zone.leaderboard.created", new Object[]{type}));
        }
    }

    public static void removeNearestByType(Player player, String type) {
        if (CombatZoneMod.stats.leaderboards.isEmpty()) return;
        BlockPos pPos = player.m_20183_();
        StatsData.LeaderboardInfo nearest = null;
        double minDist = Double.MAX_VALUE;
        String pArena = "global";

        // Type matching ignores case; among the matches, the one with the smallest m_123331_ value
        // to the player's block wins.
        for (StatsData.LeaderboardInfo info : CombatZoneMod.stats.leaderboards) {
            if (info.type.equalsIgnoreCase(type)) {
                double dist = info.pos.m_123331_(pPos);
                if (dist < minDist) {
                    minDist = dist;
                    nearest = info;
                }
            }
        }

        // Removal needs that value below 400 (20 * 20); otherwise the not-found message is sent
        // and nothing changes.
        if (nearest != null && minDist < 20 * 20) {
            CombatZoneMod.stats.leaderboards.remove(nearest);
            CombatZoneMod.stats.save();
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                // The display entity is looked up only in the player's current level; if it is not
                // there, the entry is still removed from the list.
                Entity entity = serverLevel.m_8791_(nearest.entityUuid);
                if (entity != null) entity.m_146870_();
            }
            player.m_213846_(Component.m_237110_("combat_zone.leaderboard.removed", new Object[]{type}));
        } else {
            player.m_213846_(Component.m_237110_("combat_zone.leaderboard.not_found_nearby", new Object[]{type}));
        }
    }

    public static void updateAll() {
        // Returns quietly when stats have not been loaded.
        if (CombatZoneMod.stats == null || CombatZoneMod.stats.leaderboards == null) return;
        // Every board is first looked up in this one level; updateLeaderboard scans the other
        // levels only on a miss.
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        boolean dirty = false;
        for (StatsData.LeaderboardInfo info : CombatZoneMod.stats.leaderboards) {
            // Blank arena names are backfilled here and saved once after the loop, so the backfill
            // in updateLeaderboard does not trigger a save for each board.
            if (info.arenaName == null || info.arenaName.isEmpty()) {
                info.arenaName = "global";
                dirty = true;
            }
            updateLeaderboard(overworld, info);
        }
        if (dirty) CombatZoneMod.stats.save();
    }

    private static void updateLeaderboard(ServerLevel level, StatsData.LeaderboardInfo info) {
        if (info.arenaName == null || info.arenaName.isEmpty()) {
            info.arenaName = "global";
            CombatZoneMod.stats.save();
        }
        Display.TextDisplay textDisplay = null;
        // If no TextDisplay with this UUID exists in any level, the board is skipped and its entry
        // kept, so it is tried again on the next update.
        Entity entity = level.m_8791_(info.entityUuid);
        
        if (entity instanceof Display.TextDisplay) {
            textDisplay = (Display.TextDisplay) entity;
        } else {
            for (ServerLevel l : ServerLifecycleHooks.getCurrentServer().m_129785_()) {
                Entity e = l.m_8791_(info.entityUuid);
                if (e instanceof Display.TextDisplay) {
                    textDisplay = (Display.TextDisplay) e;
                    break;
                }
            }
        }

        if (textDisplay != null) {
            // Same tag round trip as in createLeaderboard, replacing only the text key with the
            // serialized component.
            CompoundTag nbt = new CompoundTag();
            textDisplay.m_20240_(nbt);
            nbt.m_128359_("text", Component.Serializer.m_130703_(generateText(info.arenaName, info.type)));
            textDisplay.m_20258_(nbt);
        }
    }

    /**
     * Builds a header line, a newline, then exactly MAX_ENTRIES numbered lines with no trailing
     * newline. Types other than the four known ones get a generic header with the first letter
     * capitalised, so deaths becomes Deaths, and every player ranks by a value of 0.
     */
    private static Component generateText(String arenaName, String type) {
        MutableComponent root = Component.m_237119_();

        if (type.equals("maps")) {
            root.m_7220_(Component.m_237115_("combat_zone.leaderboard.hologram.maps"));
        } else if (type.equals("killstreak")) {
            root.m_7220_(Component.m_237115_("combat_zone.leaderboard.hologram.killstreak"));
        } else if (type.equals("wins")) {
            root.m_7220_(Component.m_237115_("combat_zone.leaderboard.hologram.wins"));
        } else if (type.equals("kills")) {
            root.m_7220_(Component.m_237115_("combat_zone.leaderboard.hologram.kills"));
        } else {
            String cap = type.substring(0,1).toUpperCase() + type.substring(1);
            root.m_7220_(Component.m_237110_("combat_zone.leaderboard.hologram.generic", new Object[]{cap}));
        }
        root.m_130946_("\n");

        StatsData stats = CombatZoneMod.stats;
        
        if (type.equals("maps")) {
            // Maps are ranked by play count, highest first, keeping at most MAX_ENTRIES.
            List<Map.Entry<String, Integer>> sorted = stats.mapPlays.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue() - e1.getValue())
                .limit(MAX_ENTRIES).collect(Collectors.toList());
            for (int i = 0; i < MAX_ENTRIES; i++) {
                root.m_7220_(Component.m_237113_("§a" + (i + 1) + ". "));
                if (i < sorted.size()) {
                    Map.Entry<String, Integer> e = sorted.get(i);
                    root.m_7220_(Component.m_237113_("§b" + e.getKey() + ": §f" + e.getValue()));

                } else {
                    root.m_7220_(Component.m_237115_("combat_zone.leaderboard.na"));
                }
                if (i < MAX_ENTRIES - 1) root.m_130946_("\n");
            }
        } else {
            // Players are ranked highest first by the field the type selects; each line shows
            // lastKnownName rather than the map key.
            List<Map.Entry<String, StatsData.PlayerStats>> sorted = stats.playerStats.entrySet().stream()
                .sorted((e1, e2) -> {
                    int val1 = 0, val2 = 0;
                    if (type.equals("wins")) { val1 = e1.getValue().wins; val2 = e2.getValue().wins; }
                    else if (type.equals("kills")) { val1 = e1.getValue().kills; val2 = e2.getValue().kills; }
                    else if (type.equals("killstreak")) { val1 = e1.getValue().highestKillstreak; val2 = e2.getValue().highestKillstreak; }
                    return val2 - val1;
                }).limit(MAX_ENTRIES).collect(Collectors.toList());

            for (int i = 0; i < MAX_ENTRIES; i++) {
                root.m_7220_(Component.m_237113_("§a" + (i + 1) + ". "));
                if (i < sorted.size()) {
                    Map.Entry<String, StatsData.PlayerStats> e = sorted.get(i);
                    int val = 0;
                    if (type.equals("wins")) val = e.getValue().wins;
                    else if (type.equals("kills")) val = e.getValue().kills;
                    else if (type.equals("killstreak")) val = e.getValue().highestKillstreak;

                    root.m_7220_(Component.m_237113_("§b" + e.getValue().lastKnownName + ": §f" + val));
                } else {
                    root.m_7220_(Component.m_237115_("combat_zone.leaderboard.na"));
                }
                if (i < MAX_ENTRIES - 1) root.m_130946_("\n");
            }
        }
        return root;
    }

    /**
     * Returns the name of the first arena, in the order the arenas values are iterated, whose map
     * box contains the position; returns null if none does or the data is missing.
     */
    private static String resolveArenaForPos(BlockPos pos) {
        if (pos == null) return null;
        if (GameManager.getData() == null || GameManager.getData().arenas == null || GameManager.getData().maps == null) return null;
        for (GameData.ArenaData a : GameManager.getData().arenas.values()) {
            if (a == null || a.mapName == null) continue;
            GameData.MapConfig m = GameManager.getData().maps.get(a.mapName);
            if (m == null || m.pos1 == null || m.pos2 == null) continue;
            if (isInside(pos, m.pos1, m.pos2)) return a.name;
        }
        return null;
    }

    /**
     * Picks the arena whose map-box centre is closest, comparing squared distances because only
     * their order matters; arenas lacking a map or a corner are skipped, and null comes back when
     * none qualify.
     */
    public static String resolveNearestArena(BlockPos pos) {
        if (pos == null) return null;
        if (GameManager.getData() == null || GameManager.getData().arenas == null || GameManager.getData().maps == null) return null;
        String nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (GameData.ArenaData a : GameManager.getData().arenas.values()) {
            if (a == null || a.mapName == null) continue;
            GameData.MapConfig m = GameManager.getData().maps.get(a.mapName);
            if (m == null || m.pos1 == null || m.pos2 == null) continue;
            // compute center of the map bounds
            int cx = (m.pos1.m_123341_() + m.pos2.m_123341_()) / 2;
            // Each centre coordinate uses integer division, which truncates: corners at 3 and 6
            // give 4.
            int cy = (m.pos1.m_123342_() + m.pos2.m_123342_()) / 2;
            int cz = (m.pos1.m_123343_() + m.pos2.m_123343_()) / 2;
            double dx = pos.m_123341_() - cx;
            double dy = pos.m_123342_() - cy;
            double dz = pos.m_123343_() - cz;
            double distSq = dx*dx + dy*dy + dz*dz;
            if (distSq < bestDist) {
                bestDist = distSq;
                nearest = a.name;
            }
        }
        return nearest;
    }

    /**
     * Both corners are inclusive on every axis, whichever order they come in: corners (2,5,2) and
     * (0,0,0) contain (2,5,2).
     */
    private static boolean isInside(BlockPos pos, BlockPos p1, BlockPos p2) {
        int minX = Math.min(p1.m_123341_(), p2.m_123341_());
        int maxX = Math.max(p1.m_123341_(), p2.m_123341_());
        int minY = Math.min(p1.m_123342_(), p2.m_123342_());
        int maxY = Math.max(p1.m_123342_(), p2.m_123342_());
        int minZ = Math.min(p1.m_123343_(), p2.m_123343_());
        int maxZ = Math.max(p1.m_123343_(), p2.m_123343_());
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX &&
               pos.m_123342_() >= minY && pos.m_123342_() <= maxY &&
               pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }
}
