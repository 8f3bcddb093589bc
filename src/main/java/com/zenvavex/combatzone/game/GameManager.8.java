package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * All state is static and keyed by arena name or player UUID. The maps are concurrent.
 */
public class GameManager {
    private static GameData data = CombatZoneMod.data;
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();

    private static Map<String, Integer> arenaIntroTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> gunGameLevels = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> armsRaceLevels = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<UUID, Long> boundaryGrace = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> respawnTimers = new ConcurrentHashMap<>();
    private static Map<UUID, BlockPos> deathPositions = new ConcurrentHashMap<>();
    private static Map<String, MatchSettings> activeMatchSettings;
    private static final Map<UUID, Long> spawnProtection;

    public static class MatchSettings {
        public boolean blockDamage = false;
        public boolean allowFireExtinguish = false;
        public int killLimit = -1;
        public int matchTimeSeconds = 0;
        public int healthMode = 1;
        public boolean lowGravity = false;
        public int speedMode = 0;
        public boolean noFallDamage = false;
        public boolean glowing = false;
        public int difficulty = 1;
        public boolean vdPowerupsEnabled = false;
        public boolean vdGoodPowerupsEnabled = false;
        public boolean vdBadPowerupsEnabled = false;
        public Set<String> vdDisabledPowerups = new HashSet<>();
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        String arenaName = currentArena.get(p.m_20148_());
        // Only acts while the player's arena has a matchTimers entry. Otherwise normal respawn
        // handling applies.
        if (arenaName == null || !matchTimers.containsKey(arenaName)) return;

        GameData.ArenaData adCheck = data.arenas.get(arenaName);
        // In Village Defense a death is permanent for the match. The stored death position is used
        // once, then dropped.
        if (adCheck != null && "VILLAGE_DEFENSE".equals(adCheck.mode)) {
            BlockPos deathPos = deathPositions.get(p.m_20148_());
            // Village Defense: dead players stay spectators at their death position
            p.m_143403_(GameType.SPECTATOR);
            if (deathPos != null) {
                p.m_6021_(deathPos.m_123341_() + 0.5, deathPos.m_123342_() + 0.5, deathPos.m_123343_() + 0.5);
            }
            deathPositions.remove(p.m_20148_());
            p.m_213846_(Component.m_237115_("combat_zone.vd.you_are_dead"));
            VillageDefenseManager.notifyPlayerDied(arenaName, p.m_20148_());
            
            // Refresh the tab list for the arena
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
            return;
        }

        // With a recorded death position the player waits as a spectator there with glowing
        // cleared, and 100 is stored in respawnTimers. Without one they respawn at once.
        BlockPos deathPos = deathPositions.get(p.m_20148_());
        if (deathPos != null) {
            p.m_146915_(false);
            p.m_21195_(MobEffects.f_19619_);
            p.m_143403_(GameType.SPECTATOR);
            p.m_6021_(deathPos.m_123341_() + 0.5, deathPos.m_123342_() + 0.5, deathPos.m_123343_() + 0.5);
            respawnTimers.put(p.m_20148_(), 100);
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        } else {
            p.m_143403_(GameType.SURVIVAL);
            applyMatchSettings(p, arenaName);
            respawnPlayer(p, arenaName);
            broadcastTabUpdate(arenaName, true);
            forceUpdateArenaPlayerList(arenaName);
        }
    }

    /**
     * Does nothing for a null player or when f_8906_ is null. The max-health attribute is sent
     * before the health packet, so the client has the new maximum when the value arrives.
     */
    public static void syncPlayerHealth(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) return;
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        if (maxHealthAttr != null) {
            p.f_8906_.m_9829_(new ClientboundUpdateAttributesPacket(p.m_19879_(), Collections.singleton(maxHealthAttr)));
        }
        p.f_8906_.m_9829_(new ClientboundSetHealthPacket(p.m_21223_(), p.m_36324_().m_38702_(), p.m_36324_().m_38722_()));
    }

    /**
     * Does nothing when the arena has no active settings.
     */
    private static void applyMatchSettings(ServerPlayer p, String arenaName) {
        MatchSettings ms = activeMatchSettings.get(arenaName);
        if (ms == null) return;

        // 1. Set Max Health
        double targetMaxHp = ms.healthMode == 0 ? 1.0 : (ms.healthMode == 2 ? 40.0 : 20.0);
        AttributeInstance maxHealthAttr = p.m_21051_(Attributes.f_22276_);
        if (maxHealthAttr != null) {
            maxHealthAttr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555"));
            maxHealthAttr.m_22100_(targetMaxHp);
            p.m_21153_((float) targetMaxHp);
            syncPlayerHealth(p);
        }

        // 2. Apply Speed
        if (ms.speedMode > 0) {
            MobEffectInstance current = p.m_21124_(MobEffects.f_19596_);
            // speedMode 1 becomes amplifier 0, 2 becomes amplifier 1. The effect is only replaced
            // when missing or at another level, so its duration is not restarted each call.
            if (current == null || current.m_19564_() != ms.speedMode - 1) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 999999, ms.speedMode - 1, false, false));
            }
        } else {
            p.m_21195_(MobEffects.f_19596_);
        }

        // 3. Apply Low Gravity
        if (ms.lowGravity) {
            // Each effect is added only when absent, and all effects are removed when the setting
            // is off. Repeated calls therefore leave one steady effect.
            if (!p.m_21023_(MobEffects.f_19603_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 999999, 1, false, false));
            }
            if (!p.m_21023_(MobEffects.f_19591_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 999999, 0, false, false));
            }
        } else {
            p.m_21195_(MobEffects.f_19603_);
            p.m_21195_(MobEffects.f_19591_);
        }

        // 4. Apply Glowing
        if (ms.glowing) {
            p.m_146915_(true);
            if (!p.m_21023_(MobEffects.f_19619_)) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 999999, 0, false, false));
            }
        } else {
            p.m_146915_(false);
            p.m_21195_(MobEffects.f_19619_);
        }
    }

    private static void performSafeRespawn(ServerPlayer p) {
        String arenaName = currentArena.get(p.m_20148_());
        if (arenaName == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;
        GameData.MapConfig mc = getMapConfig(ad);
        if (mc == null) return;
        BlockPos safeSpawn = findSafeSpawn(p, mc, arenaName);
        if (safeSpawn != null) {
            BlockPos ground = safeSpawn;
            while (ground.m_123342_() > p.m_9236_().m_141937_() && p.m_9236_().m_8055_(ground.m_7495_()).m_60795_()) ground = ground.m_7495_();
            p.m_143403_(GameType.SURVIVAL);
            p.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_() + 0.2, ground.m_123343_() + 0.5);
            // Records a deadline 2 seconds after this teleport in boundaryGrace.
            boundaryGrace.put(p.m_20148_(), System.currentTimeMillis() + 2000L);
            
            applyMatchSettings(p, arenaName);
            
            if ("GUNGAME".equals(ad.mode)) {
                giveGunGameItem(p, gunGameLevels.getOrDefault(p.m_20148_(), 0), ad);
            } else if ("ARMS_RACE".equals(ad.mode)) {
                // Each safe respawn drops one Arms Race level, never below 0. The message shows
                // levels 1-based, e.g. level 3 falls to 2 and reads "3 of N". N is the weapon
                // count, or killLimit when the weapon list is empty. At level 0 no message is
                // sent.
                int curLvl = armsRaceLevels.getOrDefault(p.m_20148_(), 0);
                int newLvl = Math.max(0, curLvl - 1);
                armsRaceLevels.put(p.m_20148_(), newLvl);
                if (newLvl < curLvl) {
                    List<String> wList = getArmsRaceWeapons(ad);
                    int totalWR = wList.isEmpty() ? ad.killLimit : wList.size();
                    p.m_213846_(Component.m_237110_("combat_zone.arms_race.fell_back", newLvl + 1, totalWR));
                }
                giveArmsRaceItem(p, newLvl, ad);
            } else if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                // 30 seconds of spawn protection, 35 while the intro is still running
                if (!arenaIntroTimers.containsKey(arenaName)) {
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L);
                    sendGlobalKitMenu(p, arenaName);
                } else {
                    spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 35000L);
                }
            } else if (mc != null && !mc.kits.isEmpty()) {
                if (!arenaIntroTimers.containsKey(arenaName)) {
                    sendKitMenu(p, mc);
                }
            }
        }
        deathPositions.remove(p.m_20148_());
        broadcastTabUpdate(arenaName, true);
        forceUpdateArenaPlayerList(arenaName);
    }

    /**
     * Always returns a new list, which callers may change. Sources are tried in order and never
     * merged. The first is the map config stored under the arena's own name, not its mapName.
     */
    public static List<BlockPos> getArenaSpawns(GameData.ArenaData ad, GameData.MapConfig mc) {
        List<BlockPos> list = new ArrayList<>();
        
        // 1. Try the arena's internal spawns first (most specific)
        if (ad != null) {
            GameData.MapConfig arenaMc = data.maps.get(ad.name);
            if (arenaMc != null && arenaMc.spawns != null && !arenaMc.spawns.isEmpty()) {
                list.addAll(arenaMc.spawns);
                return list;
            }
        }
        
        // 2. Try the provided mc spawns
        if (mc != null && mc.spawns != null && !mc.spawns.isEmpty()) {
            list.addAll(mc.spawns);
            return list;
        }
        
        // 3. Try sharing spawns with other arenas on the same map (as a last resort)
        if (ad != null && ad.mapName != null) {
            for (GameData.ArenaData otherAd : data.arenas.values()) {
                if (ad.mapName.equalsIgnoreCase(otherAd.mapName) && !otherAd.name.equals(ad.name)) {
                    GameData.MapConfig otherMc = data.maps.get(otherAd.name);
                    if (otherMc != null && otherMc.spawns != null && !otherMc.spawns.isEmpty()) {
                        list.addAll(otherMc.spawns);
                        return list;
                    }
                }
            }
        }
        
        return list;
    }

    private static BlockPos findSafeSpawn(ServerPlayer player, GameData.MapConfig mc, String arenaName) {
        GameData.ArenaData ad = data.arenas.get(arenaName);
        List<BlockPos> spawns = getArenaSpawns(ad, mc);
        
        if (spawns.isEmpty()) {
            if (mc != null && mc.lobby != null && !mc.lobby.equals(BlockPos.f_121853_)) return mc.lobby;
            if (ad != null && ad.lobby != null && !ad.lobby.equals(BlockPos.f_121853_)) return ad.lobby;
            // With no spawns anywhere, the map lobby, then the arena lobby, then the global lobby
            // is used. A lobby equal to BlockPos.f_121853_ counts as unset. The global lobby may
            // be null, so callers check the result.
            return data.globalLobby;
        }
        
        String mode = (ad != null) ? ad.mode : "";
        String myTeam = teams.get(player.m_20148_());
        
        // Find enemies
        List<UUID> arenaPlayerIds = arenaPlayers.get(arenaName);
        List<LivingEntity> enemies = new ArrayList<>(); 
        if (arenaPlayerIds != null) {
            for (UUID id : arenaPlayerIds) {
                if (id.equals(player.m_20148_())) continue;
                
                ServerPlayer other = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (other == null || other.f_8941_.m_9290_() == GameType.SPECTATOR) continue;
                
                boolean isEnemy = true;
                
                if ("TDM".equals(mode) || "KC".equals(mode)) {
                    String otherTeam = teams.get(id);
                    if (myTeam != null && myTeam.equals(otherTeam)) isEnemy = false;
                } else if ("VILLAGE_DEFENSE".equals(mode)) {
                    // In Village Defense players never count as enemies, so only the mobs gathered
                    // below affect spawn choice.
                    isEnemy = false; // All players are teammates
                }
                
                if (isEnemy) {
                    enemies.add(other);
                }
            }
        }

        // Include entities for Village Defense
        if ("VILLAGE_DEFENSE".equals(mode)) {
            ServerLevel level = player.m_284548_();
            if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                // Mobs are collected from the map box widened by 20 blocks on every side, so mobs
                // just outside the bounds still push spawns away.
                net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(mc.pos1, mc.pos2).m_82400_(20.0);
                List<net.minecraft.world.entity.Mob> mobs = level.m_6443_(net.minecraft.world.entity.Mob.class, area, net.minecraft.world.entity.Entity::m_6084_);
                enemies.addAll(mobs);
            }
        }

        BlockPos bestFallback = spawns.get(0);
        double maxMinDistSq = -1;

        List<BlockPos> shuffledSpawns = new ArrayList<>(spawns);
        // Shuffling spreads ties across spawns, so players are not always sent to the first listed
        // point. The first spawn that no enemy player is looking at and that is at least 20 blocks
        // from every enemy (400 = 20 squared) is returned at once. With no enemies, that is simply
        // the first spawn after shuffling.
        Collections.shuffle(shuffledSpawns);
        for (BlockPos spawn : shuffledSpawns) {
            boolean visible = false;
            double minDistSq = Double.MAX_VALUE;
            
            for (LivingEntity enemy : enemies) {
                double distSq = spawn.m_123331_(enemy.m_20183_());
                if (distSq < minDistSq) minDistSq = distSq;
                
                // Only players can make a spawn visible. Village Defense mobs count toward
                // distance only.
                if (enemy instanceof ServerPlayer otherPlayer) {
                    if (isLookingAt(otherPlayer, spawn)) {
                        visible = true;
                    }
                }
            }
            
            if (!visible && (enemies.isEmpty() || minDistSq >= 400.0)) { 
                return spawn;
            }
            
            // Fallback keeps the spawn whose nearest enemy is farthest, ignoring visibility.
            // Starting maxMinDistSq at -1 means the first candidate always replaces spawns.get(0).
            if (minDistSq > maxMinDistSq) {
                maxMinDistSq = minDistSq;
                bestFallback = spawn;
            }
        }
        
        return bestFallback;
    }

    private static boolean isLookingAt(ServerPlayer observer, BlockPos pos) {
        Vec3 eyePos = observer.m_146892_();
        Vec3 targetPos = Vec3.m_82512_(pos);
        Vec3 lookVec = observer.m_20252_(1.0f);
        Vec3 toTarget = targetPos.m_82546_(eyePos).m_82541_();
        
        double dot = lookVec.m_82526_(toTarget);
        // 0.707 is the cosine of 45 degrees.
        if (dot < 0.707) return false;
        
        // Check for block obstruction
        net.minecraft.world.level.ClipContext context = new net.minecraft.world.level.ClipContext(
                eyePos, targetPos, 
                net.minecraft.world.level.ClipContext.Block.VISUAL, 
                net.minecraft.world.level.ClipContext.Fluid.NONE, 
                observer);
        
        net.minecraft.world.phys.BlockHitResult result = observer.m_9236_().m_45547_(context);
        // The spawn counts as seen when the ray reaches it unblocked, or when the first block it
        // hits is the spawn block itself.
        return result.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS || result.m_82425_().equals(pos);
    }

    public static void respawnPlayer(ServerPlayer p, String arenaName) {
        // Clearing the respawn timer and death position stops a pending countdown from moving the
        // player again after this respawn.
        if (p.m_21224_()) p.revive();
        respawnTimers.remove(p.m_20148_());
        deathPositions.remove(p.m_20148_());
        p.m_21153_(p.m_21233_());
        syncPlayerHealth(p);
        if (p.f_8941_.m_9290_() == GameType.SPECTATOR) {
            p.m_143403_(GameType.SURVIVAL);
        }
        applyMatchSettings(p, arenaName);
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad != null) {
            GameData.MapConfig mc = getMapConfig(ad);
            if (mc != null) {
                // Move the player to a safe spawn point on the ground
                BlockPos spawn = findSafeSpawn(p, mc, arenaName);
                if (spawn != null) {
                    BlockPos ground = spawn;
                    while (ground.m_123342_() > p.m_9236_().m_141937_() && p.m_9236_().m_8055_(ground.m_7495_()).m_60795_()) ground = ground.m_7495_();
                    p.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_() + 0.2, ground.m_123343_() + 0.5);
                    boundaryGrace.put(p.m_20148_(), System.currentTimeMillis() + 2000L);
                }

                if (p.f_8941_.m_9290_() != GameType.SPECTATOR) {
                    if ("GUNGAME".equals(ad.mode)) {
                        giveGunGameItem(p, gunGameLevels.getOrDefault(p.m_20148_(), 0), ad);
                    } else if ("ARMS_RACE".equals(ad.mode)) {
                        giveArmsRaceItem(p, armsRaceLevels.getOrDefault(p.m_20148_(), 0), ad);
                    } else if (!arenaIntroTimers.containsKey(arenaName)) {
                        if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                            spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 30000L);
                            sendGlobalKitMenu(p, arenaName);
                        } else if (mc != null && !mc.kits.isEmpty()) {
                            sendKitMenu(p, mc);
                        }
                    } else {
                        // Unlike performSafeRespawn, the 35 second protection here covers every
                        // mode except Gun Game and Arms Race while the intro runs. Kit menus wait
                        // until it ends.
                        spawnProtection.put(p.m_20148_(), System.currentTimeMillis() + 35000L);
                    }
                }
            }
        }
        forceUpdateArenaPlayerList(arenaName);
    }

}
