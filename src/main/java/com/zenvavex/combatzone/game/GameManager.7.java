package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArmsRacePoolPacket;
import com.zenvavex.combatzone.network.JoinTimerSyncPacket;
import com.zenvavex.combatzone.network.KillFeedPacket;
import com.zenvavex.combatzone.network.KillNotificationPacket;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.KillcamPacket;
import com.zenvavex.combatzone.network.KillstreakNotificationPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager
{
    private static GameData data = CombatZoneMod.data;
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceActivePoolIndex = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> currentKillstreaks = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> matchDeaths = new HashMap<>();
    private static Map<UUID, Integer> matchAssists = new HashMap<>();
    private static Map<UUID, Map<UUID, Long>> damageTrackers;
    private static Map<UUID, Map<UUID, Integer>> killedByCounts;
    private static final Map<UUID, Long> spawnProtection;

    private static void onIntroFinished(String arenaName) {
        GameData.ArenaData a = data.arenas.get(arenaName);
        if (a == null) return;

        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty()) return;
        if ("VILLAGE_DEFENSE".equals(a.mode)) {
            GameData.MapConfig map = getMapConfig(a);
            // If getMapConfig finds nothing, the map is looked up by the arena's map name instead.
            if (map == null && a.mapName != null) map = data.maps.get(a.mapName);

            if (map != null) {
                VillageDefenseManager.openKitSelection(arenaName, map);
            }
        }
        else if ("ARMS_RACE".equals(a.mode)) {
            List<List<String>> allPools = getAllArmsRaceWeaponPools(a);
            // With no stored index, pool 0 is used. An index outside the pool list sends an empty
            // pool.
            int chosenIdx = armsRaceActivePoolIndex.getOrDefault(arenaName, 0);
            List<String> chosenPool = (chosenIdx >= 0 && chosenIdx < allPools.size())
                    ? allPools.get(chosenIdx) : Collections.emptyList();

            ArmsRacePoolPacket pkt =
                    new ArmsRacePoolPacket(chosenPool, chosenIdx, allPools.size(), true);

            for (UUID id : players) {
                // Players who are offline resolve to null and are skipped.
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
        else if ("GUNGAME".equals(a.mode)) {
            for (UUID id : players) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) {
                    // Players with no stored level start at level 0.
                    int lvl = gunGameLevels.getOrDefault(p.m_20148_(), 0);
                    giveGunGameItem(p, lvl, a);
                }
            }
        }
        else if ("TDM".equals(a.mode) || "DM".equals(a.mode) || "DEATHMATCH".equals(a.mode) || "KC".equals(a.mode)) {
            for (UUID id : players) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (p != null) {
                    // The stored value is the time protection ends (now + 30 s), not a duration.
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L); // 30 sec immunitet
                    sendGlobalKitMenu(p, arenaName);
                }
            }
        }
        else {
            GameData.MapConfig map = getMapConfig(a);
            if (map != null && !map.kits.isEmpty()) {
                for (UUID id : players) {
                    ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                    if (p != null) {
                        spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L); // 30 sec immunitet
                        sendKitMenu(p, map);
                    }
                }
            }
        }
    }

    private static void broadcastModeIntro(String arenaName, String mode) {
        String sep = "§8§m------------------------------";
        String modeKey = switch (mode) {
            case "TDM" -> "tdm";
            case "DM", "DEATHMATCH" -> "dm";
            case "GUNGAME" -> "gungame";
            case "ARMS_RACE" -> "arms_race";
            case "KC" -> "kc";
            case "VILLAGE_DEFENSE" -> "vd";
            default -> null;
        };
        // Modes not listed get no intro message.
        if (modeKey == null) return;
        broadcast(arenaName, Component.m_237113_(sep));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237113_("         ").m_7220_(Component.m_237115_("combat_zone.intro_chat." + modeKey + ".title")));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237115_("combat_zone.intro_chat." + modeKey + ".desc"));
        broadcast(arenaName, Component.m_237113_(""));
        broadcast(arenaName, Component.m_237113_(sep));
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Practice dummies are tagged "cod_dummy" and carry their arena as an "arena_<name>" tag;
        // substring(6) strips the six-character prefix, so "arena_alpha" credits a kill in arena
        // "alpha". The victim is passed as null, which the kill handler shows as "DUMMY" in the
        // kill feed.
        if (event.getEntity().m_19880_().contains("cod_dummy")) {
            if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
                for (String s : event.getEntity().m_19880_()) {
                    if (s.startsWith("arena_")) handlePlayerKill(killer, null, s.substring(6), null);
                }
            }
        } else {
            if (event.getEntity() instanceof ServerPlayer victim) {
                // Any player death ends that player's killstreak, even outside an arena.
                currentKillstreaks.remove(victim.m_20148_());
                String arenaName = currentArena.get(victim.m_20148_());
                // Deaths only count while the arena has a match timer entry, so deaths before or
                // after a match are ignored.
                if (arenaName != null && matchTimers.containsKey(arenaName)) {
                    deathPositions.put(victim.m_20148_(), victim.m_20183_());
                    GameData.ArenaData ad = data.arenas.get(arenaName);
                    if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                        VillageDefenseManager.notifyPlayerDied(arenaName, victim.m_20148_());
                    }
                    String killerName = "World";
                    String weaponGiven = "Impact";
                    if (event.getSource().m_7639_() instanceof ServerPlayer k) {
                        handlePlayerKill(k, victim, arenaName, event.getSource().m_7640_());
                    } else {
                        // With no player as the direct killer, credit goes to whoever last damaged
                        // the victim within the past 10000 ms, but only if that player is still in
                        // the same arena. Otherwise it counts as a world death.
                        Map<UUID, Long> trackers = damageTrackers.get(victim.m_20148_());
                        ServerPlayer validAssister = null;
                        if (trackers != null) {
                            long latestDmgTime = -1;
                            for (Map.Entry<UUID, Long> entry : trackers.entrySet()) {
                                if (System.currentTimeMillis() - entry.getValue() < 10000L) {
                                    if (entry.getValue() > latestDmgTime) {
                                        latestDmgTime = entry.getValue();
                                        validAssister = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(entry.getKey());
                                    }
                                }
                            }
                        }
                        if (validAssister != null && arenaName.equals(currentArena.get(validAssister.m_20148_()))) {
                            handlePlayerKill(validAssister, victim, arenaName, event.getSource().m_7640_());
                        } else {
                            if (event.getSource().m_7639_() != null) killerName = event.getSource().m_7639_().m_7755_().getString();
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim), new KillcamPacket(killerName, weaponGiven));
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim), new JoinTimerSyncPacket(0));

                            // UPDATE THET TAB LIST ON DEATH
                            broadcastTabUpdate(arenaName, true);
                            forceUpdateArenaPlayerList(arenaName);
                        }
                    }
                }
            } else if (event.getEntity() instanceof Mob) {
                Entity sourceEntity = event.getSource().m_7639_();
                ServerPlayer killer = null;

                if (sourceEntity instanceof ServerPlayer p) {
                    killer = p;
                } else if (event.getSource().m_7640_() instanceof Projectile proj) {
                    Entity owner = proj.m_19749_();
                    if (owner instanceof ServerPlayer p) killer = p;
                }

                if (killer != null) {
                    String arenaName = currentArena.get(killer.m_20148_());
                    if (arenaName != null && matchTimers.containsKey(arenaName)) {
                        GameData.ArenaData ad = data.arenas.get(arenaName);

                        if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                            handleMobKill(event.getEntity(), killer, arenaName, event.getSource().m_7640_());

                            Mob deadMob = (Mob) event.getEntity();
                            ResourceLocation loc = ForgeRegistries.ENTITY_TYPES.getKey(deadMob.m_6095_());
                            // Mob types missing from the registry are counted as a zombie.
                            String entityIdMob = loc != null ? loc.toString() : "minecraft:zombie";
                            VillageDefenseManager.addMobKill(arenaName, killer, deadMob, entityIdMob);
                            broadcastTabUpdate(arenaName, true);
                        }
                    }
                }
            }
        }
    }

    private static void handleMobKill(LivingEntity dead, ServerPlayer killer, String arenaName, Entity directEntity) {
        if (killer == null || !matchTimers.containsKey(arenaName)) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
            // NOT TO COUNT HORDE ENEMIES
            if (dead != null && dead.getPersistentData().m_128471_("VD_HordeEnemy")) return;

            for (Achievement a : Achievement.VD_KILLS) AchievementManager.addProgress(killer, a, 1);
            RankManager.addXp(killer, 10, "Zombie Kill");
        }
    }

    private static void handlePlayerKill(ServerPlayer killer, ServerPlayer victim, String arenaName, Entity directEntity) {
        if (!matchTimers.containsKey(arenaName)) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        if (ad.mode.equals("VILLAGE_DEFENSE")) return;
        // The default teams "A" and "B" differ, so a player with no team entry is never treated as
        // a teammate.
        if ((ad.mode.equals("TDM") || ad.mode.equals("KC")) && victim != null) {
            String kTeam = teams.getOrDefault(killer.m_20148_(), "A");
            String vTeam = teams.getOrDefault(victim.m_20148_(), "B");
            if (kTeam.equals(vTeam)) return;
        }
        int score = scores.getOrDefault(killer.m_20148_(), 0);
        // In KC a kill does not score on its own; it only drops a dog tag. The score sent below
        // stays unchanged.
        if (!"KC".equals(ad.mode)) {
            score++;
            scores.put(killer.m_20148_(), score);
        } else {
            DogTagManager.spawnDogTag(victim, arenaName);
        }
        if (ad.mode.equals("GUNGAME")) {
            // Gun game levels start at 0. Each kill raises the level first, then hands out the
            // item for the new level.
            int lvl = gunGameLevels.getOrDefault(killer.m_20148_(), 0) + 1;
            gunGameLevels.put(killer.m_20148_(), lvl);
            giveGunGameItem(killer, lvl, ad);
        }
        else if (ad.mode.equals("ARMS_RACE")) {
            int lvl = armsRaceLevels.getOrDefault(killer.m_20148_(), 0) + 1;
            armsRaceLevels.put(killer.m_20148_(), lvl);
            List<String> currentPool = getArmsRaceWeapons(ad);
            // With an empty weapon pool the kill limit sets the number of levels. Example: with a
            // 10-weapon pool the 10th kill brings lvl to 10 and wins the match.
            int totalLevels = currentPool.isEmpty() ? ad.killLimit : currentPool.size();
            if (lvl >= totalLevels) {
                broadcast(arenaName, Component.m_237110_("combat_zone.arms_race.winner", new Object[]{killer.m_7755_().getString(), totalLevels}));
                killer.m_9236_().m_6263_((Player) null, killer.m_20185_(), killer.m_20186_(), killer.m_20189_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
                stopArena(arenaName);
                // Returning here skips stats, killstreaks, kill feed and death counting for the
                // winning kill.
                return;
            }
            giveArmsRaceItem(killer, lvl, ad);
            killer.m_9236_().m_6263_((Player) null, killer.m_20185_(), killer.m_20186_(), killer.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.2F);
            // lvl is zero-based, so the next weapon is shown as lvl + 1. After the first kill this
            // reads "2 / 10".
            killer.m_213846_(Component.m_237110_("combat_zone.arms_race.next_weapon", new Object[]{lvl + 1, totalLevels}));
        }
        StatsData.ArenaStats as = CombatZoneMod.stats.getArenaStats(arenaName);
        StatsData.PlayerStats ps = as.playerStats.computeIfAbsent(killer.m_20148_().toString(), k -> new StatsData.PlayerStats());
        ps.lastKnownName = killer.m_7755_().getString();
        ps.kills++;
        StatsData.PlayerStats gps = CombatZoneMod.stats.playerStats.computeIfAbsent(killer.m_20148_().toString(), k -> new StatsData.PlayerStats());
        gps.lastKnownName = killer.m_7755_().getString();
        gps.kills++;
        // KIT STATS LOGIC
        if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "KC".equals(ad.mode)) {
            String kit = playerKits.get(killer.m_20148_());
            if (kit != null) {
                if (ps.kitKills == null) ps.kitKills = new HashMap<>();
                ps.kitKills.put(kit, ps.kitKills.getOrDefault(kit, 0) + 1);
                if (gps.kitKills == null) gps.kitKills = new HashMap<>();
                gps.kitKills.put(kit, gps.kitKills.getOrDefault(kit, 0) + 1);
            }
        }
        // KILLSTREAK LOGIC
        if (killer.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_KILLSTREAKS)) {
            int currentStreak = currentKillstreaks.getOrDefault(killer.m_20148_(), 0) + 1;
            currentKillstreaks.put(killer.m_20148_(), currentStreak);
            if (currentStreak > ps.highestKillstreak) ps.highestKillstreak = currentStreak;
            if (currentStreak > gps.highestKillstreak) gps.highestKillstreak = currentStreak;
            if (currentStreak >= 3) AchievementManager.addProgress(killer, Achievement.STREAK_3, 1);
            if (currentStreak >= 5) AchievementManager.addProgress(killer, Achievement.STREAK_5, 1);
            if (currentStreak >= 10) AchievementManager.addProgress(killer, Achievement.STREAK_10, 1);
            if (currentStreak >= 15) AchievementManager.addProgress(killer, Achievement.STREAK_15, 1);
            if (currentStreak >= 25) AchievementManager.addProgress(killer, Achievement.STREAK_25, 1);
            RankManager.addXp(killer, 5, "Player Kill");
            // XP COINS FROM KILLS
            SkinManager.addKillForCoins(killer);
            // The bonus comes on every fifth kill of a streak and grows with the streak: 5 kills
            // give 125 XP, 10 give 250.
            if (currentStreak > 1 && currentStreak % 5 == 0) {
                RankManager.addXp(killer, 25 * currentStreak, currentStreak + " Killstreak Bonus");
            }
            for (GameData.KillstreakData ks : data.killstreaks.values()) {
                // Exact equality means each reward is given once per streak, on the kill that
                // reaches it.
                if (ks.minKills == currentStreak) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer),
                            new KillstreakNotificationPacket(ks.name, currentStreak));
                    for (String itemNbt : ks.items) {
                        ItemStack stack = GameData.nbtToStack(itemNbt);
                        // Armor goes straight into its slot and replaces what is worn there.
                        // Everything else goes to the inventory.
                        EquipmentSlot slot = LivingEntity.m_147233_(stack);
                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                            killer.m_8061_(slot, stack);
                        } else {
                            ItemHandlerHelper.giveItemToPlayer(killer, stack);
                        }
                    }
                }
            }
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer), new KillSyncPacket(score));
        ItemStack mainHand = killer.m_21205_();
        String weapon = mainHand.m_41786_().getString();
        String directEntityName = "";
        if (directEntity != null) {
            ResourceLocation loc = ForgeRegistries.ENTITY_TYPES.getKey(directEntity.m_6095_());
            if (loc != null) directEntityName = loc.toString().toLowerCase(Locale.ROOT);
        }
        ForgeRegistries.ITEMS.getKey(mainHand.m_41720_()).toString().toLowerCase(Locale.ROOT);
        if (killer.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_SHOW_KILLFEED))
        {
            broadcast(arenaName, new KillFeedPacket(
                    killer.m_7755_().getString() + " [" + (directEntityName.isEmpty() ? weapon : directEntityName) + "] " +
                            (victim != null ? victim.m_7755_().getString() : "DUMMY")
            ));
        }

        if (victim != null) {
            matchDeaths.put(victim.m_20148_(), matchDeaths.getOrDefault(victim.m_20148_(), 0) + 1);
            Map<UUID, Integer> vKilledBy = killedByCounts.computeIfAbsent(victim.m_20148_(), k -> new HashMap<>());
            vKilledBy.put(killer.m_20148_(), vKilledBy.getOrDefault(killer.m_20148_(), 0) + 1);
            if (!"VILLAGE_DEFENSE".equals(ad.mode)) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> killer),
                        new KillNotificationPacket(victim.m_7755_().getString()));
            }
            Map<UUID, Long> trackers = damageTrackers.get(victim.m_20148_());
            if (trackers != null) {
                for (Map.Entry<UUID, Long> entry : trackers.entrySet()) {
                    UUID attackerId = entry.getKey();
                    // Everyone except the killer who hit the victim within the last 10000 ms gets
                    // an assist.
                    if (!attackerId.equals(killer.m_20148_()) && System.currentTimeMillis() - entry.getValue() < 10000L) {
                        matchAssists.put(attackerId, matchAssists.getOrDefault(attackerId, 0) + 1);
                    }
                }
            }
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> victim),
                    new KillcamPacket(killer.m_7755_().getString(), weapon));
        }

        // WINNING LOGIC
        boolean stop = false;
        // FFA MODES LOGIC
        if (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode)) {
            if (score >= ad.killLimit) {
                stop = true;
                broadcast(arenaName, Component.m_237110_("combat_zone.kill_limit_reached", new Object[]{killer.m_7755_().getString()}));
            }
        }
        // TEAM LOGIC (TDM / KC) - SUMS POINTS FOR THE KILLER'S TEAM
        else {
            // A killer with no team entry is counted as RED.
            String myTeam = teams.getOrDefault(killer.m_20148_(), "RED");
            int teamScore = 0;
            List<UUID> onlinePlayers = arenaPlayers.get(arenaName);

            if (onlinePlayers != null) {
                for (UUID id : onlinePlayers) {
                    if (myTeam.equals(teams.get(id))) {
                        teamScore += scores.getOrDefault(id, 0);
                    }
                }
            }
            if (teamScore >= ad.killLimit) {
                stop = true;
                // Any team other than RED is announced as blue.
                String teamName = myTeam.equals("RED") ? "combat_zone.team.red_colored" : "combat_zone.team.blue_colored";
                Component teamCompName = Component.m_237115_(teamName);
                if ("KC".equals(ad.mode)) {
                    broadcast(arenaName, Component.m_237110_("combat_zone.match.team_confirmed_win", new Object[]{teamCompName}));
                } else {
                    broadcast(arenaName, Component.m_237110_("combat_zone.match.team_kill_limit", new Object[]{teamCompName}));
                }
            }
        }
        // The scoreboard and tab list are only refreshed when the match goes on. A stopped match
        // skips them.
        if (stop) {
            stopArena(arenaName);
        } else {
            Scoreboard sb = killer.m_20194_().m_129896_();
            Objective obj = sb.m_83477_("cz_kills");
            if (obj != null) sb.m_83471_(killer.m_6302_(), obj).m_83402_(score);
            // UPDATE THE TAB LIST EVERY KILL FOR ALL MODES!
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        }
        for (Achievement a : Achievement.PVP_KILLS) AchievementManager.addProgress(killer, a, 1);
    }

}
