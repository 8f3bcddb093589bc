package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Forge event handlers that hold back drops, damage, block changes and explosions for players and
 * places tied to an arena. A player's id being a key in currentArena is what marks them as in an
 * arena. An arena name being a key in matchTimers is what marks its match as running.
 */
public class GameManager {

    private static GameData data = CombatZoneMod.data;

    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    /**
     * Victim id to attacker id to the time of that attacker's latest hit, in epoch milliseconds.
     */
    private static Map<UUID, Map<UUID, Long>> damageTrackers;
    private static Map<String, MatchSettings> activeMatchSettings;
    /**
     * Player id to the epoch-millisecond time when spawn protection ends. An entry is removed only
     * when the player is next hurt after that time.
     */
    private static final Map<UUID, Long> spawnProtection;
    /**
     * Map name to block box. A null from computeIfAbsent records no mapping, so maps lacking pos1
     * or pos2 are looked up again on every event.
     */
    private static final Map<String, AABB> cachedMapZones;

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
    public void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            // Any death inside an arena returns here, so a player's drops never reach the power-up
            // filter below. Drops are cleared only in Village Defense or under the anti-drop rule.
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                GameData.ArenaData arenaData = arena != null ? data.arenas.get(arena) : null;
                boolean isVD = arenaData != null && "VILLAGE_DEFENSE".equals(arenaData.mode);
                if (isVD || p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_ANTIDROP)) {
                    event.getDrops().clear();
                    event.setCanceled(true);
                }
                return;
            }
        }
        // An enemy stack survives only if it has a tag holding the key "VD_PowerUp". Untagged
        // stacks are always removed, and nothing is dropped once the list is empty.
        if (VillageDefenseManager.isVDEnemy(event.getEntity())) {
            // Enemies only drop power-up items
            event.getDrops().removeIf(itemEntity -> {
                ItemStack stack = itemEntity.m_32055_();
                return !stack.m_41782_() || !stack.m_41783_().m_128441_("VD_PowerUp");
            });
            if (event.getDrops().isEmpty()) event.setCanceled(true);
        }
    }

    /**
     * True for arena players, Village Defense enemies, or any entity in the same level as an
     * active arena and inside its map bounds.
     */
    public static boolean isMatchEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof ServerPlayer && currentArena.containsKey(((ServerPlayer) entity).m_20148_())) return true;
        if (VillageDefenseManager.isVDEnemy(entity)) return true;

        // Copied into a new set so that both timed matches and Village Defense arenas are checked,
        // without changing matchTimers.
        Set<String> activeArenas = new HashSet<>(matchTimers.keySet());
        activeArenas.addAll(VillageDefenseManager.getActiveArenaNames());

        for (String arenaName : activeArenas) {
            GameData.ArenaData ad = data.arenas.get(arenaName);
            if (ad != null) {
                ServerLevel arenaLevel = getArenaLevel(arenaName);
                if (arenaLevel != null && entity.m_9236_() == arenaLevel) {
                    GameData.MapConfig mc = data.maps.get(ad.mapName);
                    if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                        // This box runs between the two corner coordinates as given, with no +1 on
                        // the upper corner.
                        AABB bounds = new AABB(mc.pos1, mc.pos2);
                        if (bounds.m_82390_(entity.m_20182_())) return true;
                    }
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onExperienceDrop(LivingExperienceDropEvent event) {
        LivingEntity entity = event.getEntity();
        boolean isPlayerInMatch = (entity instanceof ServerPlayer) && currentArena.containsKey(((ServerPlayer) entity).m_20148_());
        boolean isAttackerInMatch = event.getAttackingPlayer() instanceof ServerPlayer && currentArena.containsKey(((ServerPlayer) event.getAttackingPlayer()).m_20148_());

        // The orb count is set to 0 as well as cancelling the event. Either the victim or the
        // attacking player being in an arena is enough.
        if (isPlayerInMatch || isAttackerInMatch || isMatchEntity(entity)) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Orbs spawned inside an active arena's bounds by any source are cancelled, not only those
        // from deaths.
        if (event.getEntity() instanceof ExperienceOrb) {
            ExperienceOrb orb = (ExperienceOrb) event.getEntity();

            Set<String> activeArenas = new HashSet<>(matchTimers.keySet());
            activeArenas.addAll(VillageDefenseManager.getActiveArenaNames());

            for (String arenaName : activeArenas) {
                GameData.ArenaData ad = data.arenas.get(arenaName);

                if (ad != null) {
                    ServerLevel arenaLevel = getArenaLevel(arenaName);
                    if (arenaLevel != null && orb.m_9236_() == arenaLevel) {
                        GameData.MapConfig mc = data.maps.get(ad.mapName);
                        if (mc != null && mc.pos1 != null && mc.pos2 != null) {
                            AABB bounds = new AABB(mc.pos1, mc.pos2);
                            if (bounds.m_82390_(orb.m_20182_())) {
                                event.setCanceled(true);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getPlayer();
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                GameData.ArenaData arenaData = arena != null ? data.arenas.get(arena) : null;
                boolean isVD = arenaData != null && "VILLAGE_DEFENSE".equals(arenaData.mode);

                // Village Defense players may always toss. Other arena players are blocked while a
                // match runs or under the anti-drop rule.
                if (!isVD && (matchTimers.containsKey(arena) || p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_ANTIDROP))) {
                    event.setCanceled(true);
                    // Cancelling a toss does not by itself put the stack back, so during a running
                    // match it is handed back to the inventory.
                    if (matchTimers.containsKey(arena)) {
                        p.m_150109_().m_36054_(event.getEntity().m_32055_());
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;

        // Any villager hurt by a player who is in a Village Defense arena is spared, wherever that
        // villager is.
        if (victim instanceof Villager && event.getSource().m_7639_() instanceof ServerPlayer) {
            ServerPlayer attacker = (ServerPlayer) event.getSource().m_7639_();
            String arena = currentArena.get(attacker.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    event.setCanceled(true); return;
                }
            }
        }

        if (victim instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) victim;
            String arenaName = currentArena.get(p.m_20148_());
            if (arenaName != null) {
                // Spawn protection is checked before the match-running check, so an expired entry
                // is cleaned up even before the match starts.
                Long expiry = spawnProtection.get(p.m_20148_());
                if (expiry != null) {
                    if (System.currentTimeMillis() < expiry) { event.setCanceled(true); return; }
                    else spawnProtection.remove(p.m_20148_());
                }

                // Arena players take no damage at all until their arena's match is running.
                if (!matchTimers.containsKey(arenaName)) {
                    event.setCanceled(true); return;
                }

                if (event.getSource().m_7639_() instanceof ServerPlayer) {
                    ServerPlayer attacker = (ServerPlayer) event.getSource().m_7639_();
                    if (p != attacker) {
                        // The hit is recorded before the team check, so a blocked teammate hit
                        // still counts as the latest hit from that attacker. Self-inflicted damage
                        // is never recorded.
                        damageTrackers.computeIfAbsent(p.m_20148_(), k -> new HashMap<>()).put(attacker.m_20148_(), System.currentTimeMillis());

                        GameData.ArenaData ad = data.arenas.get(arenaName);
                        if (ad != null && "TDM".equals(ad.mode)) {
                            String vTeam = teams.get(p.m_20148_());
                            String aTeam = teams.get(attacker.m_20148_());
                            // A victim with no team is never shielded from friendly fire.
                            if (vTeam != null && vTeam.equals(aTeam)) {
                                event.setCanceled(true); return;
                            }
                        }
                    }
                }

                if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
                    MatchSettings ms = activeMatchSettings.get(arenaName);
                    if (ms != null && ms.noFallDamage) event.setCanceled(true);
                }
            }
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getPlayer();

            // Any player at permission level 2, in a match or not, removes the ATM at this
            // position from the first map that lists it. The break itself is not cancelled.
            if (p.m_20310_(2)) {
                BlockPos pos = event.getPos();
                boolean removedAtms = false;
                String removedFromMapName = "";

                for (Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) {
                    if (entry.getValue().atms != null && entry.getValue().atms.remove(pos)) {
                        removedAtms = true;
                        removedFromMapName = entry.getKey();
                        break;
                    }
                }

                if (removedAtms) {
                    data.save();
                    p.m_213846_(Component.m_237110_("combat_zone.atm.removed", removedFromMapName));
                }
            }

            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                MatchSettings settings = activeMatchSettings.get(arena);
                // Fire is checked in the level at the position, not through the event's state.
                if (settings != null && settings.allowFireExtinguish && p.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BaseFireBlock) return;

                BlockState state = event.getState();
                // Glass, stained glass and iron bars stay breakable in arenas. Every other break
                // by an arena player is cancelled.
                if (state.m_60734_() instanceof GlassBlock || state.m_60734_() instanceof StainedGlassBlock || state.m_60734_() instanceof IronBarsBlock) return;
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (currentArena.containsKey(p.m_20148_())) {
                String arena = currentArena.get(p.m_20148_());
                MatchSettings settings = activeMatchSettings.get(arena);

                // With block damage off, fire and TNT cannot be placed, and this applies to drones
                // too.
                if (settings != null && !settings.blockDamage) {
                    Block b = event.getPlacedBlock().m_60734_();
                    if (b instanceof FireBlock || b instanceof TntBlock) {
                        event.setCanceled(true); return;
                    }
                }

                // Lobby items must not be placed as blocks
                ItemStack stack = p.m_21205_();
                if (stack.m_41720_() == Items.f_42127_ && isLobbyItem(stack, "leave_match", "combat_zone.item.leave_match", "Leave Match")) { event.setCanceled(true); return; }
                if (stack.m_41720_() == Blocks.f_50265_.m_5456_() && isLobbyItem(stack, "voting", "combat_zone.item.voting", "Voting")) { event.setCanceled(true); return; }
                if (stack.m_41720_() == Blocks.f_50087_.m_5456_() && (isLobbyItem(stack, "weapon_pool", "combat_zone.item.weapon_pool", "Weapon Pool") || isLobbyItem(stack, "team_selection", "combat_zone.item.team_selection", "Team Selection"))) { event.setCanceled(true); return; }

                ResourceLocation mainId = ForgeRegistries.ITEMS.getKey(p.m_21205_().m_41720_());
                ResourceLocation offId = ForgeRegistries.ITEMS.getKey(p.m_21206_().m_41720_());
                ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_());

                // A drone counts if it is held in either hand or is the block being placed. It
                // then skips the map-protection rule.
                boolean isDrone = ((mainId != null && "superbwarfare:drone".equals(mainId.toString())) ||
                        (offId != null && "superbwarfare:drone".equals(offId.toString())) ||
                        (blockId != null && "superbwarfare:drone".equals(blockId.toString())));
                if (isDrone) return;

                if (p.m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION)) event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        // Client-side impacts are ignored, and ender pearls and potions are never blocked.
        if (event.getProjectile().m_9236_().f_46443_) return;
        if (event.getProjectile() instanceof ThrownEnderpearl) return;
        if (event.getProjectile() instanceof ThrownPotion) return;

        HitResult hit = event.getRayTraceResult();
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;

        BlockPos pos = ((BlockHitResult) hit).m_82425_();

        for (Map.Entry<String, GameData.ArenaData> arenaEntry : data.arenas.entrySet()) {
            GameData.ArenaData ad = arenaEntry.getValue();
            String mapName = ad.mapName;

            // Worked example: pos1 (0,64,0) and pos2 (10,70,-5) give x 0..11, y 64..71, z -5..1.
            // Both corner blocks are inside, and the hit block is tested at its centre.
            AABB area = cachedMapZones.computeIfAbsent(mapName, name -> {
                GameData.MapConfig mc = data.maps.get(name);
                if (mc == null || mc.pos1 == null || mc.pos2 == null) return null;
                return new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()), Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()), Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1, Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1, Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                );
            });

            if (area == null || !area.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) continue;

            MatchSettings s = activeMatchSettings.get(arenaEntry.getKey());
            // An arena with no active settings, or one that allows block damage, is passed over,
            // and the next arena sharing that box can still decide.
            if (s == null || s.blockDamage) continue;

            BlockState state = event.getProjectile().m_9236_().m_8055_(pos);
            if (state.m_60734_() instanceof GlassBlock ||
                    state.m_60734_() instanceof StainedGlassBlock ||
                    state.m_60734_() instanceof IronBarsBlock) return;

            // Projectiles from these gun mods are left alone
            ResourceLocation projId = ForgeRegistries.ENTITY_TYPES.getKey(event.getProjectile().m_6095_());
            if (projId != null) {
                if ("superbwarfare".equals(projId.m_135827_()) || "pointblank".equals(projId.m_135827_()) || "tacz".equals(projId.m_135827_())) return;
            }

            // The first arena whose box holds the block and whose match forbids block damage
            // cancels the impact.
            event.setCanceled(true);
            return;
        }
    }

    // Allows ender pearl teleports for match players even if another handler cancelled them
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onEnderPearlTeleport(EntityTeleportEvent.EnderPearl event) {
        // Running at HIGHEST priority means lower-priority handlers see the event afterwards and
        // can still cancel it again.
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer p = (ServerPlayer) event.getEntity();
            if (currentArena.containsKey(p.m_20148_())) {
                event.setCanceled(false);
            }
        }
    }

    @SubscribeEvent
    public void onExplosionStart(ExplosionEvent.Start event) {
        if (event.getLevel().f_46443_) return;

        for (Map.Entry<String, GameData.ArenaData> arenaEntry : CombatZoneMod.data.arenas.entrySet()) {
            GameData.ArenaData ad = arenaEntry.getValue();
            GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
            if (mc == null || mc.pos1 == null || mc.pos2 == null) continue;

            AABB area = new AABB(mc.pos1, mc.pos2).m_82400_(10.0);
            if (!area.m_82390_(event.getExplosion().getPosition())) continue;

            MatchSettings s = activeMatchSettings.get(arenaEntry.getKey());
            if (s == null || s.blockDamage) return;
        }
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level.f_46443_) return;

        boolean isC4 = false;
        Entity exploder = event.getExplosion().getExploder();
        if (exploder != null) {
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(exploder.m_6095_());
            if (typeId != null && "superbwarfare".equals(typeId.m_135827_())) {
                // Only superbwarfare entities whose path contains "c4_bomb" get the C4 limits.
                if (typeId.m_135815_().toLowerCase(Locale.ROOT).contains("c4_bomb")) { isC4 = true; }
            }
        }

        final boolean finalIsC4 = isC4;
        Vec3 center = event.getExplosion().getPosition();
        // Arena boxes are collected once per explosion rather than once per affected block.
        final List<Map.Entry<String, AABB>> relevantArenas = new ArrayList<>();

        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String mName = entry.getValue().mapName;

            AABB box = cachedMapZones.computeIfAbsent(mName, nm -> {
                GameData.MapConfig mc = data.maps.get(nm);
                if (mc == null || mc.pos1 == null || mc.pos2 == null) return null;
                return new AABB(
                        Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_()), Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_()), Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_()),
                        Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_()) + 1, Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_()) + 1, Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_()) + 1
                );
            });

            if (box != null) relevantArenas.add(new AbstractMap.SimpleEntry<>(entry.getKey(), box));
        }

        // Returning true takes the block out of the explosion, which protects it. Shooting ranges
        // and lobby zones are always protected.
        event.getAffectedBlocks().removeIf(pos -> {
            if (ShootingRangeManager.isInAnyShootingRange(pos)) return true;
            if (LobbyZoneManager.isInLobbyZone(pos)) return true;

            // C4 only breaks blocks close to and not far below the blast center
            if (finalIsC4) {
                double distSq = pos.m_203193_(center);
                // A squared distance of 12 is about 3.46 blocks. With a centre at y 70.0, blocks
                // below y 68.75 are protected.
                if (distSq > 12.0) return true;
                if (pos.m_123342_() < center.f_82480_ - 1.25) return true;
            }

            for (Map.Entry<String, AABB> arena : relevantArenas) {
                if (arena.getValue().m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) {
                    MatchSettings s = activeMatchSettings.get(arena.getKey());
                    // Inside an arena box, blocks break only if that arena's active settings allow
                    // block damage. With no active settings, they are protected.
                    if (s != null) return !s.blockDamage;
                    return true;
                }
            }

            // Blocks outside every arena follow the map-protection rule of the level.
            return level.m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION);
        });
    }

    @SubscribeEvent
    public void onMobGriefing(EntityMobGriefingEvent event) {
        // This applies to every mob in any level where the rule is on, not only in arenas.
        if (event.getEntity() != null && event.getEntity().m_9236_().m_46469_().m_46207_(CombatZoneMod.RULE_MAPPROTECTION)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();

            String arena = currentArena.get(player.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    // Every server-side right-click by a Village Defense player is passed on, and
                    // the interaction is not cancelled here.
                    VillageDefenseManager.handleInteraction(arena, player, event.getPos());
                }
            }

            if (currentArena.containsKey(player.m_20148_())) {
                BlockState state = event.getLevel().m_8055_(event.getPos());
                // Arena players can never use beds.
                if (state.m_60734_() instanceof BedBlock) {
                    event.setCanceled(true);
                }
            }
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            String arena = currentArena.get(player.m_20148_());

            if (arena != null) {
                MatchSettings settings = activeMatchSettings.get(arena);
                if (settings != null && settings.allowFireExtinguish && player.m_9236_().m_8055_(event.getPos()).m_60734_() instanceof BaseFireBlock) {
                    return;
                }
            }
        }
    }
}
