package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArenaPlayerListPacket;
import com.zenvavex.combatzone.network.ArenaStatePacket;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Match and player state kept in static maps, shared by all arenas. Arena maps are keyed by arena
 * name and player maps by player UUID, so one player holds one team, score and arena at a time.
 */
public class GameManager {
    private static GameData data = CombatZoneMod.data;
    private static final Random random = new Random();
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    /**
     * Holds the arena a player was in when they disconnected. Login removes the entry, so a rejoin
     * is tried at most once per disconnect.
     */
    private static final Map<UUID, String> activeMatchArenaAtDisconnect;
    private static final Set<String> CLEANUP_ENTITY_IDS;

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Skips the logical client; everything below touches server-side state.
        if (!event.getEntity().m_9236_().f_46443_) {
            updateGlobalTablistVisibility();
            if (event.getEntity() instanceof ServerPlayer p) {
                RankManager.syncAllRanksToPlayer(p);
                RankManager.syncRankToAll(p, RankManager.getPlayerXp(p.m_20148_()));
                String disconnectedArena = activeMatchArenaAtDisconnect.remove(p.m_20148_());
                if (disconnectedArena != null && matchTimers.containsKey(disconnectedArena)
                    && data.arenas.containsKey(disconnectedArena)) {
                    // The rejoin runs later as a server task. The checks are repeated inside
                    // because the match may have ended, or the player may have joined another
                    // arena, before the task runs.
                    p.m_20194_().execute(() -> {
                        if (matchTimers.containsKey(disconnectedArena)
                            && data.arenas.containsKey(disconnectedArena)
                            && !currentArena.containsKey(p.m_20148_())) {
                            joinArena(p, disconnectedArena);
                        }
                    });
                }
            }
        }
    }


    
    public static void selectTeam(ServerPlayer p, String team) {
        String arenaName = currentArena.get(p.m_20148_());
        if (arenaName != null) {
            String oldTeam = teams.get(p.m_20148_());
            // Picking the team the player already has does nothing, and no packets are sent.
            if (!team.equals(oldTeam)) {
                // Team balancing: if the target team already has other players, one of them is moved to the old team
                List<UUID> players = arenaPlayers.get(arenaName);
                if (players != null) {
                    List<UUID> targetTeamPlayers = new ArrayList<>();
                    for (UUID id : players) {
                        if (!id.equals(p.m_20148_()) && team.equals(teams.get(id))) {
                            targetTeamPlayers.add(id);
                        }
                    }
                    
                    // Balancing moves one random player from the target team to the requester's
                    // old team, so team sizes stay the same. If that player is not online, nobody
                    // is swapped but the requester still changes team.
                    if (!targetTeamPlayers.isEmpty()) {
                        // Automatically swap someone
                        UUID toSwapId = targetTeamPlayers.get(random.nextInt(targetTeamPlayers.size()));
                        ServerPlayer toSwap = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(toSwapId);
                        if (toSwap != null) {
                            // Perform the swap automatically
                            teams.put(toSwapId, oldTeam);
                            toSwap.m_213846_(Component.m_237110_("combat_zone.team_balance.swapped", 
                                Component.m_237115_(oldTeam.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored")));
                            // Update scoreboard for swap
                            var sbSwap = toSwap.m_20194_().m_129896_();
                            // Scoreboard team names use the arena name cut down to letters and
                            // digits, e.g. "Dust-2" and RED give "cz_Dust2_RED".
                            String sanitizedSwap = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                            String teamNameSwap = "cz_" + sanitizedSwap + "_" + oldTeam;
                            net.minecraft.world.scores.PlayerTeam ptSwap = sbSwap.m_83489_(teamNameSwap);
                            // The team is created on first use. Nametags are hidden from other
                            // teams, and the colour is set only when the team is created.
                            if (ptSwap == null) {
                                ptSwap = sbSwap.m_83492_(teamNameSwap);
                                ptSwap.m_83346_(net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                                ptSwap.m_83351_(oldTeam.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
                            }
                            sbSwap.m_6546_(toSwap.m_6302_(), ptSwap);
                            
                            // Sync swap map state
                            GameData.MapConfig mcSwap = data.maps.get(data.arenas.get(arenaName).mapName);
                            com.zenvavex.combatzone.network.PacketHandler.INSTANCE.send(
                                PacketDistributor.PLAYER.with(() -> toSwap),
                                new com.zenvavex.combatzone.network.ArenaStatePacket(true, arenaName, data.arenas.get(arenaName).mode, oldTeam, 
                                mcSwap != null ? mcSwap.pos1 : BlockPos.f_121853_, 
                                mcSwap != null ? mcSwap.pos2 : BlockPos.f_121853_, 
                                mcSwap != null ? mcSwap.soundtrack : "",
                                mcSwap != null ? mcSwap.cinematicWaypoints : new ArrayList<>()));
                        }
                    }
                }

                teams.put(p.m_20148_(), team);
                // Update scoreboard
                var sb = p.m_20194_().m_129896_();
                String sanitizedName = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                String teamName = "cz_" + sanitizedName + "_" + team;
                net.minecraft.world.scores.PlayerTeam pt = sb.m_83489_(teamName);
                if (pt == null) {
                    pt = sb.m_83492_(teamName);
                    pt.m_83346_(net.minecraft.world.scores.Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                    pt.m_83351_(team.equals("RED") ? ChatFormatting.RED : ChatFormatting.BLUE);
                }
                sb.m_6546_(p.m_6302_(), pt);

                p.m_213846_(Component.m_237110_("combat_zone.team.changed", Component.m_237115_(team.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored")));
                
                // Sync map state so client overlay updates immediately
                GameData.MapConfig mc = data.maps.get(data.arenas.get(arenaName).mapName);
                BlockPos p1 = mc != null ? mc.pos1 : BlockPos.f_121853_;
                BlockPos p2 = mc != null ? mc.pos2 : BlockPos.f_121853_;
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new ArenaStatePacket(true, arenaName, data.arenas.get(arenaName).mode, team, p1, p2, mc != null ? mc.soundtrack : "", mc != null ? mc.cinematicWaypoints : new ArrayList<>()));
                // The team map is updated before these broadcasts so the tab list and player list
                // show the new team.
                broadcastTabUpdate(arenaName, true);
                updateTablistVisibility(arenaName);
                forceUpdateArenaPlayerList(arenaName);
            }
        }
    }

    private static void updateTablistVisibility(String arenaName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        List<ServerPlayer> allPlayers = server.m_6846_().m_11314_();
        // With no players online there is nobody to hide or send to.
        if (allPlayers.isEmpty()) return;
        List<ServerPlayer> toAdd = new ArrayList<>();
        for (ServerPlayer other : allPlayers) {
            // Living spectators are hidden from the tab list; everyone else is re-sent to all viewers
            if (other.f_8941_.m_9290_() == GameType.SPECTATOR && !isDeadPlayer(other)) {
                // Reflection failures are ignored; the player is still left out of the packet.
                try {
                    other.getClass().getMethod("setListed", boolean.class).invoke(other, false);
                } catch (Exception e) {}
            } else {
                toAdd.add(other);
            }
        }
        if (!toAdd.isEmpty()) {
            // One packet carries every info action for all listed players and goes to every
            // viewer, including those players themselves.
            ClientboundPlayerInfoUpdatePacket pkt = new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(ClientboundPlayerInfoUpdatePacket.Action.class), toAdd);
            for (ServerPlayer viewer : allPlayers) {
                viewer.f_8906_.m_9829_(pkt);
            }
        }
    }

    private static String getTablistGroup(ServerPlayer p) {
        String mapName = getMapNameForPlayer(p);
        return mapName == null ? null : "map:" + mapName;
    }

    private static void updateGlobalTablistVisibility() {
        updateTablistVisibility((String) null);
    }

    public static void cleanupArenaEntities(String arenaName, ServerLevel lvl, boolean removeAllItems) {
        if (arenaName == null || lvl == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        GameData.MapConfig mc = getMapConfig(ad);
        if (mc == null || mc.pos1 == null || mc.pos2 == null) return;
        // The box runs from the min corner to the max corner + 1, so both corner blocks are fully
        // inside. E.g. pos1 (10,64,5) and pos2 (2,70,8) give (2,64,5)–(11,71,9).
        AABB area = new AABB(
            Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
            Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()),
            Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
            Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
            Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1,
            Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
        );
        for (Entity e : lvl.m_6443_(Entity.class, area, ex -> (removeAllItems && ex instanceof ItemEntity) || shouldCleanupEntity(ex))) {
            e.m_146870_();
        }
    }

    private static boolean shouldCleanupEntity(Entity e) {
        // Players are never removed by arena cleanup.
        if (e instanceof Player) return false;
        if (e instanceof Display.ItemDisplay display) {
            // Item displays are removed only when tagged "cz_dogtag" or showing a name tag; other
            // displays stay.
            if (display.m_19880_().contains("cz_dogtag")) return true;
            // The whole entity is saved just to read the displayed item id.
            CompoundTag nbt = new CompoundTag();
            display.m_20240_(nbt);
            return nbt.m_128441_("item") && "minecraft:name_tag".equals(nbt.m_128469_("item").m_128461_("id"));
        }
        if (e instanceof ItemEntity || e instanceof ExperienceOrb || e instanceof Projectile
            || e instanceof PrimedTnt || e instanceof FallingBlockEntity) return true;
        // Every mob is removed, including dummies from spawnDummy.
        if (e instanceof Mob) return true;
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        if (typeId != null) {
            // Ids are lower-cased before lookup, so CLEANUP_ENTITY_IDS entries must be lower-case
            // "namespace:path".
            String key = typeId.toString().toLowerCase(java.util.Locale.ROOT);
            if (CLEANUP_ENTITY_IDS.contains(key)) return true;
            // Every entity type in the "superbwarfare" namespace is removed.
            if ("superbwarfare".equals(typeId.m_135827_())) return true;
        }
        return false;
    }




    private static boolean isDeadPlayer(ServerPlayer p) {
        if (p == null) return false;
        UUID id = p.m_20148_();
        // A player counts as dead while a respawn is pending, a death position is stored, or the
        // entity itself is dead. Village defense also tracks its own deaths.
        if (respawnTimers.containsKey(id) || deathPositions.containsKey(id) || p.m_21224_()) return true;
        String arena = currentArena.get(id);
        if (arena != null && VillageDefenseManager.isPlayerDead(arena, id)) return true;
        return false;
    }

    private static void broadcastArenaPlayerList(String arenaName, List<UUID> players) {
        List<ArenaPlayerListPacket.Entry> entries = new ArrayList<>();
        GameData.ArenaData ad = data.arenas.get(arenaName);
        boolean isVD = ad != null && "VILLAGE_DEFENSE".equals(ad.mode);
        int redTotal = 0;
        int blueTotal = 0;
        // The dead flag only applies while the arena has a running match timer.
        boolean inMatch = matchTimers.containsKey(arenaName);
        for (UUID id : players) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
            if (p != null) {
                boolean isDead = inMatch && isDeadPlayer(p);
                // Spectators are left off the list unless they are dead players in a running
                // match.
                if (p.m_5833_() && !isDead) continue;
                String team = teams.getOrDefault(id, "");
                int kills = isVD ? VillageDefenseManager.getZombieKills(arenaName, id) : scores.getOrDefault(id, 0);
                int deaths = matchDeaths.getOrDefault(id, 0);
                int assists = matchAssists.getOrDefault(id, 0);
                // The default score is kills*100 + assists*50, e.g. 3 kills and 2 assists give
                // 400. Village defense uses points instead. Gun game shows the level, and arms
                // race shows level + 1, so it starts at 1.
                int scoreVal = isVD ? VillageDefenseManager.getPoints(id) : kills * 100 + assists * 50;
                if (ad != null && "GUNGAME".equals(ad.mode)) {
                    scoreVal = gunGameLevels.getOrDefault(id, 0);
                } else if (ad != null && "ARMS_RACE".equals(ad.mode)) {
                    scoreVal = armsRaceLevels.getOrDefault(id, 0) + 1;
                }
                // Team totals add up kills only, not assists.
                if (ad != null && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
                    if ("RED".equals(team)) redTotal += kills;
                    else if ("BLUE".equals(team)) blueTotal += kills;
                }
                entries.add(new ArenaPlayerListPacket.Entry(p.m_7755_().getString(), team, kills, deaths, assists, scoreVal, id, isDead));
            }
        }
        if (ad != null && ("TDM".equals(ad.mode) || "KC".equals(ad.mode))) {
            List<ArenaPlayerListPacket.Entry> tdmEntries = new ArrayList<>();
            // Two team rows are put first. Each one gets a fresh random UUID on every broadcast,
            // so it never matches a real player.
            tdmEntries.add(new ArenaPlayerListPacket.Entry("§c§lTEAM RED", "RED",  redTotal, 0, 0, (int)(redTotal * 100), UUID.randomUUID(), false));
            tdmEntries.add(new ArenaPlayerListPacket.Entry("§b§lTEAM BLUE", "BLUE", blueTotal, 0, 0, (int)(blueTotal * 100), UUID.randomUUID(), false));
            tdmEntries.addAll(entries);
            entries = tdmEntries;
        }
        // For arms race the limit becomes the weapon count, and for gun game the gun pool size,
        // when those lists are not empty.
        int killLimit = ad != null ? ad.killLimit : 0;
        if (ad != null && "ARMS_RACE".equals(ad.mode)) {
            List<String> wList = GameManager.getArmsRaceWeapons(ad);
            if (!wList.isEmpty()) killLimit = wList.size();
        } else if (ad != null && "GUNGAME".equals(ad.mode) && ad.gunPool != null && !ad.gunPool.isEmpty()) {
            killLimit = ad.gunPool.size();
        }
        ArenaPlayerListPacket pkt = new ArenaPlayerListPacket(arenaName, killLimit, entries);
        // Recipients are the given players plus anyone whose current arena is this one; the set
        // removes duplicates.
        Set<UUID> recipients = new HashSet<>(players);
        for (Map.Entry<UUID, String> entry : currentArena.entrySet()) {
            if (arenaName.equals(entry.getValue())) recipients.add(entry.getKey());
        }
        for (UUID idx : recipients) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (p != null) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }


    /**
     * A map is in use if any other arena on it has a running match or a non-empty player list.
     * Names are compared case-insensitively.
     */
    private static boolean isMapInUse(String mapName, String excludeArena) {
        for (String id : matchTimers.keySet()) {
            if (!id.equals(excludeArena)) {
                GameData.ArenaData ad = data.arenas.get(id);
                if (ad != null && ad.mapName != null && ad.mapName.equalsIgnoreCase(mapName)) return true;
            }
        }
        for (String idx : arenaPlayers.keySet()) {
            if (!idx.equals(excludeArena)) {
                List<UUID> players = arenaPlayers.get(idx);
                if (players != null && !players.isEmpty()) {
                    GameData.ArenaData ad = data.arenas.get(idx);
                    if (ad != null && ad.mapName != null && ad.mapName.equalsIgnoreCase(mapName)) return true;
                }
            }
        }
        return false;
    }

    /**
     * A player outside any arena is matched by position: the first map box in data.maps' iteration
     * order that holds their block wins. Names come back trimmed and lower-cased. The raw arena
     * name is returned when the arena has no map name.
     */
    private static String getMapNameForPlayer(ServerPlayer p) {
        String arena = currentArena.get(p.m_20148_());
        if (arena == null) {
            BlockPos pos = p.m_20183_();
            for (Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) {
                GameData.MapConfig mc = entry.getValue();
                if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                    AABB area = new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()),
                        Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()),
                        Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1,
                        Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1,
                        Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                    );
                    // Tests the block centre, so a block on the box edge counts as inside.
                    if (area.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) return normalizeMapName(entry.getKey());
                }
            }
            return null;
        }
        GameData.ArenaData ad = data.arenas.get(arena);
        if (ad != null && ad.mapName != null && !ad.mapName.isEmpty()) return normalizeMapName(ad.mapName);
        return arena;
    }

    private static String normalizeMapName(String name) {
        return name == null ? null : name.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Gets the map configuration for the given arena. An arena-specific config with a set position or spawns wins;
     * otherwise the arena's mapName is resolved, auto-stripping suffixes (_TDM, _DM, _GG, _GUNGAME, _VILLAGE_DEFENSE,
     * _ARMS_RACE, _ARMSRACE) as fallback, and the arena-specific config is returned if nothing is found.
     */
    public static GameData.MapConfig getMapConfig(GameData.ArenaData ad) {
        if (ad == null) return null;
        GameData.MapConfig arenaSpecific = data.maps.get(ad.name);
        // The arena's own config wins only if it has a pos1 other than origin, or any spawns. A
        // pos1 at origin counts as unset.
        if (arenaSpecific != null && ((arenaSpecific.pos1 != null && !arenaSpecific.pos1.equals(BlockPos.f_121853_)) || !arenaSpecific.spawns.isEmpty())) {
            return arenaSpecific;
        }
        if (ad.mapName == null) return arenaSpecific;
        GameData.MapConfig mc = data.maps.get(ad.mapName);
        if (mc == null && ad.mapName.contains("_")) {
            String name = ad.mapName;
            if (name.endsWith("_TDM") || name.endsWith("_DM") || name.endsWith("_GUNGAME") || 
                name.endsWith("_VILLAGE_DEFENSE") || name.endsWith("_GG") || name.endsWith("_ARMS_RACE") || name.endsWith("_ARMSRACE")) {
                // Only the last underscore segment is dropped, e.g. "Dust_TDM" looks up "Dust".
                String baseName = name.substring(0, name.lastIndexOf("_"));
                mc = data.maps.get(baseName);
            }
        }
        return mc != null ? mc : arenaSpecific;
    }

    /**
     * Gets the MapPoolCategory for the given arena.
     * Checks explicit poolCategory setting, name membership, then suffix stripped name membership.
     */
    public static GameData.MapPoolCategory getCategoryForArena(GameData.ArenaData ad) {
        if (ad == null) return null;
        GameData.MapConfig mc = getMapConfig(ad);
        // An explicit category always decides. If no category has that name, null is returned and
        // name membership is not tried.
        if (mc != null && mc.poolCategory != null && !mc.poolCategory.isEmpty()) {
            return data.poolCategories.get(mc.poolCategory);
        }
        String mapName = ad.mapName;
        for (GameData.MapPoolCategory cat : data.poolCategories.values()) {
            if (cat.mapNames.contains(mapName)) return cat;
        }
        if (mapName != null && mapName.contains("_")) {
            // Any last underscore segment is stripped here, not only known mode suffixes, e.g.
            // "Dust_Night" tries "Dust".
            String baseName = mapName.substring(0, mapName.lastIndexOf("_"));
            for (GameData.MapPoolCategory baseCat : data.poolCategories.values()) {
                if (baseCat.mapNames.contains(baseName)) return baseCat;
            }
        }
        return null;
    }

    /**
     * Spawns a zombie named DUMMY at the player's position, tagged "cod_dummy" and "arena_<name>".
     * Arena cleanup removes it, as it does all mobs.
     */
    public static void spawnDummy(ServerPlayer p, String arenaName) {
        Zombie dummy = new Zombie(p.m_9236_());
        dummy.m_6034_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        dummy.m_6593_(Component.m_237113_("DUMMY"));
        dummy.m_20049_("cod_dummy");
        dummy.m_20049_("arena_" + arenaName);
        p.m_9236_().m_7967_(dummy);
    }

}
