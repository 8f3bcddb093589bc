/*
 * Runs wave-based village defense matches, one VDGameInstance per arena name, advanced by the
 * static tick, which drops any game whose own tick returns false. Each wave opens with a 300-tick
 * shop pause, then spawns its whole enemy count at once. The wave counts as cleared after 100
 * consecutive ticks with no live tracked enemy; clearing revives the dead and prepares the next
 * wave. A game ends lost when every villager or every player is gone, and won when wave maxWaves
 * is cleared. Kills earn points kept in one static UUID-keyed map shared by all arenas, which are
 * spent in item and upgrade shops or moved through an ATM. Forge event handlers cancel friendly
 * fire and enemy-on-enemy fights, scale villager damage, block healing, strip enemy loot and apply
 * powerup pickups, while custom goals make enemies break doors, bosses break walls and enemies
 * retaliate only when the hitter is closer than a villager.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.KillSyncPacket;
import com.zenvavex.combatzone.network.NewEnemyPacket;
import com.zenvavex.combatzone.network.OpenAtmPacket;
import com.zenvavex.combatzone.network.OpenKitMenuPacket;
import com.zenvavex.combatzone.network.OpenShopPacket;
import com.zenvavex.combatzone.network.OpenUpgradeShopPacket;
import com.zenvavex.combatzone.network.OpenVDCategoryMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.VDStatusPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "combat_zone", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillageDefenseManager {
    /**
     * Returns a read-only view of activeGames' keys rather than a snapshot, so later starts and
     * stops show through it, and callers cannot add or remove arenas by changing the returned set.
     */
    public static Set<String> getActiveArenaNames() {
        return Collections.unmodifiableSet(activeGames.keySet());
    }

    
    /**
     * Running games keyed by arena name; start puts an entry, stop and tick remove one. Every
     * static handler below looks its game up here and does nothing when the arena has no entry.
     */
    private static final Map<String, VDGameInstance> activeGames = new HashMap<>();
    
    
    /**
     * Spendable points per player UUID, static and so shared by all arenas; a UUID with no entry
     * reads as 0. start zeroes the arena's players, kills add, shop and upgrade purchases
     * subtract, and the POINT_CLEAR powerup zeroes the picker.
     */
    private static final Map<UUID, Integer> playerPoints = new HashMap<>();
    
    /**
     * Display-name pool for spawned villagers; spawnVillagers shuffles a copy per game and wraps
     * around with a modulo when there are more villager spawns than names.
     */
    private static final List<String> VILLAGER_NAMES = Arrays.asList(
        "Noah", "Liam", "Leon", "Finn", "Elias", "Paul", "Emil", "Ben", "Luca", "Jonas",
        "Felix", "Louis", "Henry", "Theo", "Oskar", "Anton", "Max", "Moritz", "Jakob", "David",
        "Tim", "Tom", "Jan", "Luis", "Matteo", "Milan", "Levi", "Samuel", "Julian", "Simon",
        "Alexander", "Niklas", "Philipp", "Jonathan", "Adrian", "Erik", "Vincent", "Maximilian", "Benno", "Carl",
        "Lenny", "Mats", "Jannik", "Nils", "Hannes", "Linus", "Mika", "Fynn", "Daniel", "Sebastian",
        "Emma", "Mia", "Hannah", "Emilia", "Lina", "Ella", "Sophia", "Lea", "Clara", "Marie",
        "Anna", "Laura", "Lena", "Mila", "Amelie", "Charlotte", "Frieda", "Leni", "Luisa", "Johanna",
        "Greta", "Ida", "Mathilda", "Paula", "Nele", "Sophie", "Sarah", "Julia", "Lisa", "Alina",
        "Emily", "Lilly", "Lotta", "Maja", "Klara", "Antonia", "Elisa", "Helena", "Jule", "Zoe",
        "Isabel", "Nora", "Pia", "Finja", "Carlotta", "Valerie", "Viktoria", "Selina", "Romy",
        "Günther", "Walter", "Manfred", "Wilhelm", "Gustaf", "Lucas", "Leo", "Melody"
    );
    
    
    
    /**
     * Advances each running game one tick; a game whose tick returns false (gameOver already set,
     * or it just ended) is removed after the loop.
     */
    public static void tick(ServerLevel level) {
        if (activeGames.isEmpty()) return;
        
        List<String> toRemove = new ArrayList<>();
        // The loop walks a copy of the entry set, so a game's tick that changes activeGames while
        // ending itself cannot throw ConcurrentModificationException here.
        for (Map.Entry<String, VDGameInstance> entry : new ArrayList<>(activeGames.entrySet())) {
            if (!entry.getValue().tick(level)) {
                toRemove.add(entry.getKey());
            }
        }
        // Removals are applied only after every game has ticked, never while the copied entries
        // are being walked.
        for (String arenaName : toRemove) {
            activeGames.remove(arenaName);
        }
    }
    
    /**
     * Opens the ATM screen only when the clicked block is one of the map's configured ATM
     * positions; an unknown arena, a null map config, a null ATM list or any other block is
     * ignored.
     */
    public static void handleInteraction(String arenaName, ServerPlayer player, BlockPos pos) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null && game.mc != null && game.mc.atms != null && game.mc.atms.contains(pos)) {
            game.openAtm(player);
        }
    }

    /**
     * Forwards an entity click to the arena's game; handleShopInteraction itself ignores anything
     * that is not a Villager, so other entities do nothing.
     */
    public static void handleEntityInteraction(String arenaName, ServerPlayer player, Entity entity) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.handleShopInteraction(player, entity);
        }
    }

    /**
     * Starts a game only for an arena whose mode is exactly VILLAGE_DEFENSE and for which a map
     * config is found; otherwise it returns with nothing registered. The VDGameInstance
     * constructor already runs cleanup, spawns villagers and announces wave 1 before the instance
     * enters activeGames.
     */
    public static void start(String arenaName, ServerLevel level, int maxWaves, int difficulty, GameManager.MatchSettings settings) {
        GameData.ArenaData ad = CombatZoneMod.data.arenas.get(arenaName);
        if (ad == null || !ad.mode.equals("VILLAGE_DEFENSE")) return;
        
        // GameManager's lookup is tried first; only when it gives null does the arena's own
        // mapName get looked up directly in the stored maps.
        GameData.MapConfig mc = GameManager.getMapConfig(ad);
        if (mc == null && ad.mapName != null) {
            mc = CombatZoneMod.data.maps.get(ad.mapName);
        }
        if (mc == null) return;

        // A game already registered under this name is replaced by the put without its cleanup
        // being called here.
        VDGameInstance instance = new VDGameInstance(arenaName, ad, mc, maxWaves, difficulty, settings);
        activeGames.put(arenaName, instance);
        
        
        // Every arena player starts at 0 points, including players that do not resolve to a
        // ServerPlayer; only resolvable ones receive a KillSyncPacket with 0 kills.
        for (UUID uuid : GameManager.getArenaPlayers(arenaName)) {
            resetPoints(uuid);
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
            if (p != null) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new KillSyncPacket(0));
            }
        }

        GameManager.updateArenaPlayerList(arenaName);
    }
    
    /**
     * Moves points from the sender to a teammate named by exact, case-sensitive string match
     * against each arena player's name component. A non-positive amount returns silently, so the
     * call cannot be used to pull points from the target.
     */
    public static void transferPoints(String arenaName, ServerPlayer sender, String targetName, int amount) {
        if (amount <= 0) return;
        VDGameInstance game = activeGames.get(arenaName);
        if (game == null) return;
        
        // The balance check comes before the name lookup, so a sender with too few points gets the
        // not_enough_points message even when the name would not have matched either.
        int senderPoints = getPoints(sender.m_20148_());
        if (senderPoints < amount) {
            sender.m_213846_(Component.m_237115_("combat_zone.vd.not_enough_points"));
            return;
        }

        ServerLevel level = GameManager.getArenaLevel(arenaName);
        if (level == null) return;

        ServerPlayer target = null;
        for (UUID id : GameManager.getArenaPlayers(arenaName)) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p != null && p.m_7755_().getString().equals(targetName)) {
                target = p;
                break;
            }
        }

        if (target == null) {
            sender.m_213846_(Component.m_237115_("combat_zone.vd.player_not_found"));
            return;
        }

        // Debit and credit both go through addPoint; e.g. sender 50, target 10, amount 30 leaves
        // 20 and 40.
        addPoint(sender.m_20148_(), -amount);
        addPoint(target.m_20148_(), amount);
        
        GameManager.updateArenaPlayerList(arenaName);

        sender.m_213846_(Component.m_237110_("combat_zone.vd.atm.transferred", amount, targetName));
        target.m_213846_(Component.m_237110_("combat_zone.vd.atm.received", amount, sender.m_7755_().getString()));
        
        sender.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, 1f);
        target.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * Removes the game from activeGames before cleanup, so later handler lookups no longer see it;
     * an unknown name is a no-op. Unlike endGame, it records no stats and broadcasts nothing.
     */
    public static void stop(String arenaName) {
        VDGameInstance game = activeGames.remove(arenaName);
        if (game != null) game.cleanup();
    }
    
    /**
     * Marks the player dead in the arena's game, which ends the match as lost once every current
     * arena player is dead.
     */
    public static void notifyPlayerDied(String arenaName, UUID uuid) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) game.onPlayerDied(uuid);
    }
    
    /**
     * Stores the chosen kit name without checking it against the map; applyKitToPlayer later falls
     * back to another kit when the name is not among the map's kits.
     */
    public static void selectVDKit(String arenaName, UUID uuid, String kitName) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.selectedKits.put(uuid, kitName);
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
            if (p != null) {
                p.m_213846_(Component.m_237110_("combat_zone.vd.kit_selected", kitName));
            }
        }
    }

    /**
     * Builds the kit menu from the map config using shallow copies of its kit list and maps,
     * tolerating a null mc or null kit maps, and sends the same data to each resolvable arena
     * player.
     */
    public static void openKitSelection(String arenaName, GameData.MapConfig mc) {
        List<String> kitNames = (mc != null && mc.kits != null) ? new ArrayList<>(mc.kits.keySet()) : new ArrayList<>();
        Map<String, String> kitIcons = (mc != null && mc.kitIcons != null) ? new HashMap<>(mc.kitIcons) : new HashMap<>();
        Map<String, List<String>> kitContents = (mc != null && mc.kits != null) ? new HashMap<>(mc.kits) : new HashMap<>();
        
        // Default Warrior and Archer kits for the menu. applyKitToPlayer gives the same items
        // when mc.kits is empty.
        if (kitNames.isEmpty()) {
            // The two default names matter: applyKitToPlayer gives the second set of items only
            // for the exact name Archer and the first set for any other name.
            List<String> swordKit = new ArrayList<>();
            swordKit.add(GameData.stackToNbt(new ItemStack(Items.f_42383_)));
            swordKit.add(GameData.stackToNbt(new ItemStack(Items.f_42740_)));
            swordKit.add(GameData.stackToNbt(new ItemStack(Items.f_42406_, 8)));
            kitContents.put("Warrior", swordKit);
            kitNames.add("Warrior");
            
            List<String> bowKit = new ArrayList<>();
            bowKit.add(GameData.stackToNbt(new ItemStack(Items.f_42411_)));
            bowKit.add(GameData.stackToNbt(new ItemStack(Items.f_42412_, 32)));
            bowKit.add(GameData.stackToNbt(new ItemStack(Items.f_42425_)));
            bowKit.add(GameData.stackToNbt(new ItemStack(Items.f_42406_, 8)));
            kitContents.put("Archer", bowKit);
            kitNames.add("Archer");
        }
        
        List<String> finalKitNames = kitNames;
        Map<String, String> finalKitIcons = kitIcons;
        Map<String, List<String>> finalKitContents = kitContents;
        
        for (UUID uuid : GameManager.getArenaPlayers(arenaName)) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
            if (p != null) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), 
                    new OpenKitMenuPacket(finalKitNames, finalKitIcons, finalKitContents));
            }
        }
    }

    public static boolean isActiveGame(String arenaName) {
        return activeGames.containsKey(arenaName);
    }

    /**
     * Gives the arena game's kit to the player and returns true; with no running game for the
     * arena it does nothing and returns false.
     */
    public static boolean applyKitIfActive(String arenaName, ServerPlayer p) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.applyKitToPlayer(p);
            return true;
        }
        return false;
    }

    
    /**
     * Adds amount, which may be negative, to the stored total, starting unknown players from 0;
     * nothing clamps the result at zero.
     */
    public static void addPoint(UUID playerUuid, int amount) {
        playerPoints.put(playerUuid, playerPoints.getOrDefault(playerUuid, 0) + amount);
    }
    
    public static int getPoints(UUID playerUuid) {
        return playerPoints.getOrDefault(playerUuid, 0);
    }
    
    /**
     * Stores an explicit 0 rather than removing the key, so the player stays in the map.
     */
    public static void resetPoints(UUID playerUuid) {
        playerPoints.put(playerUuid, 0);
    }
    
    /**
     * Per-game kill counter, 0 when the arena has no running game; it is separate from the static
     * points map and does not survive cleanup.
     */
    public static int getZombieKills(String arenaName, UUID playerUuid) {
        VDGameInstance game = activeGames.get(arenaName);
        return game != null ? game.getZombieKills(playerUuid) : 0;
    }
    
    public static int getVillagerCount(String arenaName) {
        VDGameInstance game = activeGames.get(arenaName);
        return game != null ? game.getVillagerCount() : 0;
    }
    
    public static void reviveDeadPlayers(String arenaName) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) game.revivePlayers();
    }
    
    public static boolean isPlayerDead(String arenaName, UUID playerUuid) {
        VDGameInstance game = activeGames.get(arenaName);
        return game != null && game.isPlayerDead(playerUuid);
    }

    /**
     * Credits a kill in a fixed order: berserker streak first, then, unless the victim is a horde
     * enemy, kill count, score, achievement progress, 10 rank XP, points, client sync and finally
     * a chance to drop a powerup at the victim's position.
     */
    public static void addMobKill(String arenaName, ServerPlayer player, Mob victim, String entityId) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game == null) return;
        
        
        // Runs before the horde check, so kills of horde enemies still advance the berserker heal
        // streak.
        game.handleBerserkerKill(player);
        
        
        // Horde enemies spawned by HORDE_CALL give no kill count, score, XP, points or powerup
        // chance; a null victim skips this check and is credited normally.
        if (victim != null && victim.getPersistentData().m_128471_("VD_HordeEnemy")) {
            return; 
        }

        
        game.addZombieKill(player.m_20148_());
        GameManager.addScore(player.m_20148_(), 1);
        for (Achievement a : Achievement.VD_KILLS) {
            AchievementManager.addProgress(player, a, 1);
        }
        RankManager.addXp(player, 10, "Zombie Kill");
        
        
        // Points per type come from the map's mobPoints keyed by entity id, default 1; e.g. an
        // entry of 3 for some id gives 3 for that type and 1 for every type not listed.
        int points = (game.mc.mobPoints != null) ? game.mc.mobPoints.getOrDefault(entityId, 1) : 1;
        
        
        // doublePointsTicks entries are removed by tick once they reach 0, so any positive value
        // means the 600-tick window is still open; 3 points become 6.
        if (game.doublePointsTicks.getOrDefault(player.m_20148_(), 0) > 0) {
            points *= 2;
        }
        
        addPoint(player.m_20148_(), points);
        
        
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
            new KillSyncPacket(game.getZombieKills(player.m_20148_())));
            
        
        player.m_5661_(Component.m_237110_("combat_zone.vd.kill_points", points), true);
        
        GameManager.updateArenaPlayerList(arenaName);

        
        // Powerups need the match setting switched on; a null settings object counts as switched
        // off.
        if (game.settings == null || !game.settings.vdPowerupsEnabled) {
             return;
        }
        // Caps live powerups at 5, counting uncollected drops plus every player's running timed
        // effect; instant types such as NUKE or POINT_CLEAR leave nothing behind to count once
        // picked up.
        if (game.getTotalPowerupCount() >= 5) {
             return;
        }

        
        // r is drawn before the type list is built and used only for the r < 8.0 test, giving an
        // 8% drop chance per counted kill once the checks above pass.
        double r = Math.random() * 100;
        String type = null;
        ItemStack stack = ItemStack.f_41583_;
        
        // Allowed types come from two group switches, good and bad, minus any names in
        // vdDisabledPowerups; with both groups off or everything disabled the list is empty and
        // nothing drops.
        List<String> validTypes = new ArrayList<>();
        if (game.settings.vdGoodPowerupsEnabled) {
             if (!game.settings.vdDisabledPowerups.contains("NUKE")) validTypes.add("NUKE");
             if (!game.settings.vdDisabledPowerups.contains("DOUBLE_POINTS")) validTypes.add("DOUBLE_POINTS");
             if (!game.settings.vdDisabledPowerups.contains("SPEED")) validTypes.add("SPEED");
             if (!game.settings.vdDisabledPowerups.contains("ONE_HIT")) validTypes.add("ONE_HIT");
             if (!game.settings.vdDisabledPowerups.contains("BERSERKER")) validTypes.add("BERSERKER");
        }
        if (game.settings.vdBadPowerupsEnabled) {
             if (!game.settings.vdDisabledPowerups.contains("POISON")) validTypes.add("POISON");
             if (!game.settings.vdDisabledPowerups.contains("POINT_CLEAR")) validTypes.add("POINT_CLEAR");
             if (!game.settings.vdDisabledPowerups.contains("ITEM_CLEAR")) validTypes.add("ITEM_CLEAR");
             if (!game.settings.vdDisabledPowerups.contains("BLACKOUT")) validTypes.add("BLACKOUT");
             if (!game.settings.vdDisabledPowerups.contains("HORDE_CALL")) validTypes.add("HORDE_CALL");
             if (!game.settings.vdDisabledPowerups.contains("MOLASSES")) validTypes.add("MOLASSES");
        }

        if (!validTypes.isEmpty() && r < 8.0) {
            
            
            // Relative weights of the allowed types: with all eleven allowed the total is 7.6, so
            // NUKE makes up about 1.3% of drops (0.10/7.6) while DOUBLE_POINTS and SPEED make up
            // about 13% each.
            Map<String, Double> weights = new HashMap<>();
            if (validTypes.contains("NUKE")) weights.put("NUKE", 0.10);
            if (validTypes.contains("ONE_HIT")) weights.put("ONE_HIT", 0.4);
            if (validTypes.contains("BERSERKER")) weights.put("BERSERKER", 0.5);
            if (validTypes.contains("DOUBLE_POINTS")) weights.put("DOUBLE_POINTS", 1.0);
            if (validTypes.contains("SPEED")) weights.put("SPEED", 1.0);
            if (validTypes.contains("POISON")) weights.put("POISON", 0.8);
            if (validTypes.contains("POINT_CLEAR")) weights.put("POINT_CLEAR", 0.8);
            if (validTypes.contains("ITEM_CLEAR")) weights.put("ITEM_CLEAR", 0.8);
            if (validTypes.contains("BLACKOUT")) weights.put("BLACKOUT", 0.8);
            if (validTypes.contains("HORDE_CALL")) weights.put("HORDE_CALL", 0.6);
            if (validTypes.contains("MOLASSES")) weights.put("MOLASSES", 0.8);

            double totalWeight = 0;
            for (double w : weights.values()) totalWeight += w;

            // Roulette pick: rand in [0, total) is compared with a running sum in the HashMap's
            // iteration order; the order is arbitrary but each type's chance is still its weight
            // over the total, and since the last sum equals the total a type is normally found.
            double rand = Math.random() * totalWeight;
            double current = 0;
            
            for (Map.Entry<String, Double> entry : weights.entrySet()) {
                current += entry.getValue();
                if (rand <= current) {
                    type = entry.getKey();
                    break;
                }
            }

            // Each type maps to its own item kind; what onPowerupPickup acts on is the VD_PowerUp
            // tag set below, not the item.
            if (type != null) {
                switch (type) {
                    case "NUKE": stack = new ItemStack(Items.f_41996_); break;
                    case "ITEM_CLEAR": stack = new ItemStack(Items.f_42500_); break;
                    case "POINT_CLEAR": stack = new ItemStack(Items.f_42127_); break;
                    case "DOUBLE_POINTS": stack = new ItemStack(Items.f_42417_); break;
                    case "ONE_HIT": stack = new ItemStack(Items.f_42388_); break;
                    case "BERSERKER": stack = new ItemStack(Items.f_42593_); break;
                    case "SPEED": stack = new ItemStack(Items.f_42501_); break;
                    case "POISON": stack = new ItemStack(Items.f_42591_); break;
                    case "BLACKOUT": stack = new ItemStack(Items.f_42532_); break;
                    case "HORDE_CALL": stack = new ItemStack(Items.f_220219_); break;
                    case "MOLASSES": stack = new ItemStack(Items.f_42049_); break;
                }
            }
        }

        // A drop needs a victim for its position; with a null victim the player still gets points
        // but no powerup appears.
        if (type != null && victim != null) {
            Component powerupName = Component.m_237115_("combat_zone.vd.powerup." + type.toLowerCase());
            stack.m_41714_(Component.m_237110_("combat_zone.vd.powerup_item_name", powerupName));
            // The VD_PowerUp string tag is what onPowerupPickup and onEnemyDrops look for; without
            // it the stack would be an ordinary pickup.
            stack.m_41784_().m_128359_("VD_PowerUp", type);
            
            ItemEntity item = new ItemEntity(
                victim.m_9236_(), victim.m_20185_(), victim.m_20186_() + 0.5, victim.m_20189_(), stack);
            item.m_146915_(true);
            
            String prefix = "\u00A7d\u00A7l";
            item.m_6593_(Component.m_237113_(prefix).m_7220_(powerupName));
            item.m_20340_(true);
            item.m_20334_(0, 0.1, 0);
            victim.m_9236_().m_7967_(item);
            
            victim.m_9236_().m_6263_((Player) null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.2f);
            
            // Tracked so tick can forget the entity once it is gone, despawn it after 1200 ticks
            // for bad types or 3600 for good ones, and count it toward the 5-powerup cap.
            game.droppedPowerups.add(item);
        }
    }

    /**
     * Sends the current upgrade state: damage and health levels are per player, while armor,
     * guards, barricades, glowing and discount levels belong to the game and are shared by the
     * whole team.
     */
    public static void handleOpenUpgradeShop(String arenaName, ServerPlayer player) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            int points = getPoints(player.m_20148_());
            int pDamageLvl = game.playerDamageUpgradeLvl.getOrDefault(player.m_20148_(), 0);
            int pHealthLvl = game.playerHealthUpgradeLvl.getOrDefault(player.m_20148_(), 0);
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                new OpenUpgradeShopPacket(arenaName, points, pDamageLvl, pHealthLvl, game.armorLvl, game.guardLvl, game.barricadesBought, game.glowingLvl, game.discountLvl));
        }
    }

    public static void handleBuyUpgrade(String arenaName, ServerPlayer player, String type) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.buyUpgrade(player, type);
        }
    }

    /**
     * slot is interpreted by buyItem according to which shop source the player last opened:
     * category slots, global shop slots or chest slots.
     */
    public static void handleBuy(String arenaName, ServerPlayer player, int slot) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.buyItem(player, slot);
        }
    }

    public static void handleCategorySelect(String arenaName, ServerPlayer player, String categoryName) {
        VDGameInstance game = activeGames.get(arenaName);
        if (game != null) {
            game.openCategoryShop(player, categoryName);
        }
    }

    /**
     * Holds one arena's match state: wave counter, shop countdown, tracked villager and enemy
     * UUIDs, dead players, per-player kills and kit choices, upgrade levels and powerup timers.
     * Entities are kept as UUIDs and resolved through the level whenever needed, so an entity that
     * no longer resolves is treated as gone.
     */
    public static class VDGameInstance {
        private final String arenaName;
        private final GameData.ArenaData ad;
        private final GameData.MapConfig mc;
        private final int maxWaves;
        private final int difficulty;
        private final GameManager.MatchSettings settings;
        
        /**
         * Number of the current wave; prepareNextWave increments it before anything else, so the
         * constructor leaves wave 1 active.
         */
        private int wave = 0;
        /**
         * Enemies queued for the current wave; all of them are spawned in the tick the shop
         * countdown reaches 0, after which it stays 0 until the next prepareNextWave.
         */
        private int enemiesToSpawn = 0;
        /**
         * Counts this game's ticks; once-per-second work runs when it is a multiple of 20.
         */
        private int tickCounter = 0;
        /**
         * Countdown before a wave's enemies spawn; while positive, tick returns early and skips
         * the wave-clear and boss checks.
         */
        private int shopTicks = 0;
        
        /**
         * UUIDs of the game's villagers; checkVillagers and onVillagerDeath remove lost ones and
         * the game is lost when the list empties.
         */
        private final List<UUID> villagers = new ArrayList<>();
        /**
         * UUIDs of spawned wave, horde and boss enemies; isWaveCleared prunes entries that no
         * longer resolve or are not alive.
         */
        private final List<UUID> waveEnemies = new ArrayList<>();
        
        private boolean gameOver = false;
        /**
         * Consecutive ticks with nothing left to spawn and no live enemy; reset to 0 on any tick
         * where that does not hold.
         */
        private int emptyArenaTicks = 0;
        public final Map<UUID, String> selectedKits = new HashMap<>();
        private final Set<UUID> deadPlayers = new HashSet<>();
        private final Map<UUID, Integer> zombieKills = new HashMap<>();
        /**
         * Entity type ids already announced with a NewEnemyPacket; cleanup does not clear it, so
         * each type is introduced once per instance.
         */
        private final Set<String> seenEnemies = new HashSet<>();
        
        public int damageUpgradeLvl = 0; 
        /**
         * Damage upgrade level 0 to 3 per player; tick turns it into a renewed effect with
         * amplifier level minus 1.
         */
        public final Map<UUID, Integer> playerDamageUpgradeLvl = new HashMap<>();
        /**
         * Health upgrade level 0 to 20 per player; each level adds 2 through
         * updatePlayerMaxHealth.
         */
        public final Map<UUID, Integer> playerHealthUpgradeLvl = new HashMap<>();
        /**
         * Armor level 0 to 3 shared by the team; onVillagerHurt scales villager damage by it.
         */
        public int armorLvl = 0; 
        /**
         * Guard tier 0 to 3; each purchase spawns the guards of the new tier and earlier guards
         * remain.
         */
        public int guardLvl = 0; 
        public int barricadesBought = 0;
        public int glowingLvl = 0; 
        /**
         * Remaining ticks of villager glowing, or -1 meaning no limit at glowing level 3.
         */
        public int glowingTicksLocal = 0;
        public int discountLvl = 0; 
        
        /**
         * Remaining ticks for each placed barricade position; tick breaks the block when its count
         * reaches 0.
         */
        public final Map<BlockPos, Integer> barricadeLifetimes = new HashMap<>();
        /**
         * Category each player last opened; buyItem reads it to resolve a slot, and an entry stays
         * until that player opens another category.
         */
        public final Map<UUID, String> openCategoryPerPlayer = new HashMap<>();
        
        public final List<ItemEntity> droppedPowerups = new ArrayList<>();
        /**
         * Remaining ticks per player for each timed powerup; tick decrements every entry and
         * removes it at 0, and a present key counts toward the 5-powerup cap.
         */
        public final Map<UUID, Integer> doublePointsTicks = new HashMap<>();
        public final Map<UUID, Integer> oneHitTicks = new HashMap<>();
        public final Map<UUID, Integer> speedPowerupTicks = new HashMap<>();
        public final Map<UUID, Integer> poisonPowerupTicks = new HashMap<>();
        public final Map<UUID, Integer> berserkerTicks = new HashMap<>();
        public final Map<UUID, Integer> berserkerKills = new HashMap<>();
        /**
         * Set to 100 when a player is hurt by a non-friendly entity; while positive, onLivingHeal
         * cancels that player's healing. Not counted as a powerup.
         */
        public final Map<UUID, Integer> combatDamageCooldownTicks = new HashMap<>();
        
        private boolean bossWave = false;
        private boolean bossSpawned = false;
        private UUID bossUUID = null;
        /**
         * Above 1 when a wave would exceed 300 enemies: the count is capped at 300 and each enemy
         * is made tougher by the overflow ratio instead.
         */
        private double strengthMultiplier = 1.0;
        
        /**
         * One per uncollected drop plus one per player per running timer type, so a player holding
         * both double points and speed counts twice.
         */
        public int getTotalPowerupCount() {
            return droppedPowerups.size() + doublePointsTicks.size() + oneHitTicks.size() + speedPowerupTicks.size() + poisonPowerupTicks.size() + berserkerTicks.size();
        }

        /**
         * Applies a picked-up powerup to the picker or to the whole wave; unknown types do
         * nothing, and nothing at all happens when the arena level cannot be found.
         */
        public void applyPowerup(ServerPlayer picker, String type) {
            ServerLevel level = GameManager.getArenaLevel(arenaName);
            if (level == null) return;
            
            if ("NUKE".equals(type)) {
                for (UUID id : waveEnemies) {
                    Entity e = level.m_8791_(id);
                    // NUKE applies to every tracked wave enemy that is a LivingEntity without the
                    // VD_Boss tag; isWaveCleared then prunes them once they are no longer alive.
                    if (e instanceof LivingEntity le && !e.getPersistentData().m_128471_("VD_Boss")) {
                        le.m_21153_(0); 
                    }
                }
            } else if ("DOUBLE_POINTS".equals(type)) {
                // Durations are in ticks: 600 is 30 seconds at the standard 20 ticks per second.
                doublePointsTicks.put(picker.m_20148_(), 600); 
            } else if ("SPEED".equals(type)) {
                speedPowerupTicks.put(picker.m_20148_(), 900);
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 900, 1, false, false));
            } else if ("ONE_HIT".equals(type)) {
                // The 1200-tick ONE_HIT timer is what onCombatHurt checks to raise this player's
                // hits on non-boss enemies to 9999.
                oneHitTicks.put(picker.m_20148_(), 1200);
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 0, false, false));
            } else if ("POISON".equals(type)) {
                // The poison timer also makes onLivingHeal cancel all of the picker's healing for
                // its 300 ticks.
                poisonPowerupTicks.put(picker.m_20148_(), 300);
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 300, 2, false, false));
            } else if ("POINT_CLEAR".equals(type)) {
                resetPoints(picker.m_20148_());
                picker.m_213846_(Component.m_237115_("combat_zone.vd.powerup.point_clear_msg"));
            } else if ("ITEM_CLEAR".equals(type)) {
                int cleared = 0;
                int attempts = 0;
                // Picks random inventory slots and empties non-empty ones until 5 are cleared or
                // 50 picks are spent; the same slot can be drawn repeatedly, so a sparse inventory
                // can lose fewer than 5 stacks, and the message reports the real count.
                while (cleared < 5 && attempts < 50) {
                    int slot = level.f_46441_.m_188503_(picker.m_150109_().m_6643_());
                    ItemStack s = picker.m_150109_().m_8020_(slot);
                    if (!s.m_41619_()) {
                        picker.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                        cleared++;
                    }
                    attempts++;
                }
                picker.m_213846_(Component.m_237110_("combat_zone.vd.powerup.item_clear_msg", cleared));
            } else if ("BERSERKER".equals(type)) {
                // Starting berserker resets the kill streak to 0; while it runs, tick drains 1
                // health per second down to a floor of 2, onLivingHeal blocks healing, and every
                // fifth kill restores 4.
                berserkerTicks.put(picker.m_20148_(), 400); 
                berserkerKills.put(picker.m_20148_(), 0);
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 400, 2, false, false));
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 400, 1, false, false));
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 0, false, false));
                level.m_6263_((Player) null, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.5f, 0.8f);
                picker.m_213846_(Component.m_237115_("combat_zone.vd.powerup.berserker_msg"));
            } else if ("BLACKOUT".equals(type)) {
                picker.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 300, 0, false, false));
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 300, 0, false, false));
                level.m_6263_((Player) null, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(), 
                        SoundEvents.f_215762_, SoundSource.PLAYERS, 1.5f, 0.8f);
                picker.m_213846_(Component.m_237115_("combat_zone.vd.powerup.blackout_msg"));
            } else if ("HORDE_CALL".equals(type)) {
                level.m_6263_((Player) null, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(), 
                        SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 2.0f, 1.0f);
                GameManager.broadcast(arenaName, Component.m_237115_("combat_zone.vd.powerup.horde_call_msg"));
                
                for (UUID id : waveEnemies) {
                    Entity e = level.m_8791_(id);
                    if (e instanceof LivingEntity le) {
                        le.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 300, 0, false, false));
                        le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 300, 0, false, false));
                    }
                }
                
                // Horde size is 5, 15, 25 or 35 for difficulty 0 to 3 and 50 for any other value;
                // these enemies spawn at once, even during the shop countdown, and already-tracked
                // enemies get two 300-tick effects.
                int hordeCount = difficulty == 0 ? 5 : difficulty == 1 ? 15 : difficulty == 2 ? 25 : difficulty == 3 ? 35 : 50;
                for (int i = 0; i < hordeCount; i++) {
                    // The true flag tags each spawn VD_HordeEnemy, so its kill gives only
                    // berserker progress.
                    spawnEnemy(level, true);
                }
                
            } else if ("MOLASSES".equals(type)) {
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 240, 3, false, false));
                picker.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 240, 1, false, false));
                level.m_6263_((Player) null, picker.m_20185_(), picker.m_20186_(), picker.m_20189_(), 
                        SoundEvents.f_12395_, SoundSource.PLAYERS, 1.5f, 0.5f);
                picker.m_213846_(Component.m_237115_("combat_zone.vd.powerup.molasses_msg"));
            }
        }

        /**
         * Counts kills only while the berserker timer runs. The fifth kill resets the count to 0
         * and adds 4 health capped at the maximum; kills one to four store the count and play a
         * sound whose pitch rises 0.2 per kill, from 1.2 to 1.8.
         */
        public void handleBerserkerKill(ServerPlayer player) {
            if (berserkerTicks.getOrDefault(player.m_20148_(), 0) > 0) {
                int currentKills = berserkerKills.getOrDefault(player.m_20148_(), 0) + 1;
                if (currentKills >= 5) {
                    berserkerKills.put(player.m_20148_(), 0);
                    float healed = Math.min(player.m_21233_(), player.m_21223_() + 4.0f);
                    player.m_21153_(healed);
                    GameManager.syncPlayerHealth(player);
                    if (player.m_9236_() instanceof ServerLevel sl) {
                        sl.m_8767_(ParticleTypes.f_123750_,
                                player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(),
                                6, 0.4, 0.4, 0.4, 0.05);
                    }
                    player.m_9236_().m_6263_((Player) null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0f, 1.5f);
                    player.m_5661_(Component.m_237115_("combat_zone.vd.berserker.healed"), true);
                } else {
                    berserkerKills.put(player.m_20148_(), currentKills);
                    player.m_9236_().m_6263_((Player) null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                            SoundEvents.f_11871_, SoundSource.PLAYERS, 0.7f, 1.0f + (currentKills * 0.2f));
                    player.m_5661_(Component.m_237110_("combat_zone.vd.berserker.kills", currentKills), true);
                }
            }
        }

        /**
         * The order matters: cleanup first removes leftover arena mobs, villagers and items,
         * spawnVillagers then places fresh villagers, and prepareNextWave sets wave 1 and its
         * 300-tick shop countdown.
         */
        public VDGameInstance(String arenaName, GameData.ArenaData ad, GameData.MapConfig mc, 
                          int maxWaves, int difficulty, GameManager.MatchSettings settings) {
            this.arenaName = arenaName;
            this.ad = ad;
            this.mc = mc;
            this.maxWaves = maxWaves;
            this.difficulty = difficulty;
            this.settings = settings;
            
            cleanup();
            spawnVillagers();
            prepareNextWave();
        }
        
        /**
         * Removes Villager entities inside the map box, then spawns one villager per configured
         * villager spawn at the block centre with a name from the shuffled pool; only villagers
         * the entity factory actually returns are tracked.
         */
        private void spawnVillagers() {
            ServerLevel level = GameManager.getArenaLevel(arenaName);
            if (level == null) return;
            
            AABB bounds = new AABB(mc.pos1, mc.pos2);
            
            for (Entity e : level.m_45976_(Villager.class, bounds)) {
                e.m_146870_();
            }
            villagers.clear();
            
            List<String> namePool = new ArrayList<>(VILLAGER_NAMES);
            Collections.shuffle(namePool);
            
            // The index wraps with i % pool size, so with more spawns than names the first
            // shuffled names are reused; with no villager spawns the game starts with an empty
            // list and loses on the first once-per-second check.
            int count = mc.villagerSpawns.size();
            
            for (int i = 0; i < count; i++) {
                BlockPos pos = mc.villagerSpawns.get(i);
                Villager villager = EntityType.f_20492_.m_20615_(level);
                if (villager != null) {
                    villager.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                    villager.m_6593_(Component.m_237113_("§e" + namePool.get(i % namePool.size())));
                    villager.m_20340_(false);
                    level.m_7967_(villager);
                    villagers.add(villager.m_20148_());
                }
            }
        }
        
        /**
         * Worked example: 3 players at difficulty 4 use an increment of 15, so wave 25 wants 5 +
         * 24 × 15 = 365 enemies; that exceeds 300, so 300 spawn with strengthMultiplier 365 / 300
         * ≈ 1.22. A solo player at difficulty 1 gets 5 + 3 × 3 = 14 enemies on wave 4.
         */
        private void prepareNextWave() {
            wave++;
            // Boss waves come every vdBossWaveInterval waves, 15 when data is absent or the
            // setting is 0 or negative; with 15, waves 15, 30 and 45 are boss waves.
            int interval = CombatZoneMod.data != null ? CombatZoneMod.data.vdBossWaveInterval : 15;
            if (interval <= 0) interval = 15;
            bossWave = (wave % interval == 0); 
            bossSpawned = false;
            bossUUID = null;
            
            int playerCount = GameManager.getArenaPlayers(arenaName).size();
            int increment;

            // The player count is read at each wave start, so players who join or leave change the
            // next wave's growth rate.
            if (playerCount <= 1) {
                 increment = difficulty == 0 ? 1 : difficulty == 1 ? 3 : difficulty == 2 ? 5 : difficulty == 3 ? 7 : 10;
            } else {
                 increment = difficulty == 0 ? 3 : difficulty == 1 ? 5 : difficulty == 2 ? 8 : difficulty == 3 ? 10 : 15;
            }
            
            int baseEnemies = 5 + (wave - 1) * increment;
            if (baseEnemies > 300) {
                double scale = baseEnemies / 300.0;
                this.strengthMultiplier = scale;
                this.enemiesToSpawn = 300;
            } else {
                this.strengthMultiplier = 1.0;
                this.enemiesToSpawn = baseEnemies;
            }
            
            // The constructor relies on this for wave 1; tick sets the same 300 again after a
            // clear before calling this method.
            shopTicks = 300;
            if (bossWave) {
                GameManager.broadcast(arenaName, Component.m_237110_("combat_zone.vd.wave.boss_incoming", wave));
            } else {
                GameManager.broadcast(arenaName, Component.m_237110_("combat_zone.vd.wave.starting", wave));
            }
        }
        
        public boolean isPlayerDead(UUID uuid) { return deadPlayers.contains(uuid); }
        
        /**
         * Ends the game as lost only when every current arena player is in deadPlayers; the
         * isEmpty test is needed because allMatch is true on an empty stream.
         */
        public void onPlayerDied(UUID uuid) {
            deadPlayers.add(uuid);
            GameManager.forceUpdateArenaPlayerList(arenaName);
            List<UUID> allPlayers = GameManager.getArenaPlayers(arenaName);
            boolean allDead = allPlayers.stream().allMatch(id -> deadPlayers.contains(id));
            if (allDead && !allPlayers.isEmpty()) endGame(Component.m_237115_("combat_zone.vd.game_over.players_fallen"));
        }
        
        /**
         * Clears the dead set and restores arena players who were marked dead or for whom m_5833_
         * or m_21224_ is true: revive when needed, survival mode, full health, sync and arena
         * respawn.
         */
        public void revivePlayers() {
            // A copy is taken because deadPlayers is cleared before the loop reads who had died.
            Set<UUID> wereDead = new HashSet<>(deadPlayers);
            deadPlayers.clear();
            for (UUID uuid : GameManager.getArenaPlayers(arenaName)) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid);
                if (p != null && (wereDead.contains(uuid) || p.m_5833_() || p.m_21224_())) {
                    if (p.m_21224_()) p.revive();
                    p.m_143403_(GameType.SURVIVAL);
                    p.m_21153_(p.m_21233_());
                    GameManager.syncPlayerHealth(p); 
                    GameManager.respawnPlayer(p, arenaName);
                    p.m_213846_(Component.m_237115_("combat_zone.vd.wave.revived"));
                }
            }
            GameManager.forceUpdateArenaPlayerList(arenaName);
        }

        /**
         * Gives the player's selected kit when the map defines it, else the map's first kit in its
         * map iteration order, else one of two built-in item sets. Armor-type stacks go into their
         * equipment slot, the rest into the inventory, and the health upgrade modifier is
         * reapplied afterwards.
         */
        public void applyKitToPlayer(ServerPlayer p) {
            String kitName = selectedKits.getOrDefault(p.m_20148_(), null);
            List<String> items = null;
            
            if (kitName != null && mc.kits.containsKey(kitName)) {
                items = mc.kits.get(kitName);
            } else if (!mc.kits.isEmpty()) {
                // A selected name the map lacks falls through to the first kit, so with any map
                // kits defined the built-in sets below are never used.
                items = mc.kits.values().iterator().next();
            }
            
            if (items != null) {
                for (String nbt : items) {
                    ItemStack stack = GameData.nbtToStack(nbt);
                    if (!stack.m_41619_()) {
                        EquipmentSlot slot = LivingEntity.m_147233_(stack);
                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                            p.m_8061_(slot, stack);
                        } else {
                            p.m_150109_().m_36054_(stack);
                        }
                    }
                }
            } else if ("Archer".equals(kitName)) {
                p.m_150109_().m_36054_(new ItemStack(Items.f_42411_));
                p.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 32));
                p.m_150109_().m_36054_(new ItemStack(Items.f_42425_));
                p.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 8));
            } else {
                p.m_150109_().m_36054_(new ItemStack(Items.f_42383_));
                p.m_150109_().m_36054_(new ItemStack(Items.f_42740_));
                p.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 8));
            }
            // Reapplying here keeps a respawned or re-kitted player's health bonus in place;
            // updatePlayerMaxHealth removes the old modifier first, so the bonus does not stack.
            updatePlayerMaxHealth(p);
        }
        
        /**
         * merge starts an unseen player at 1 and adds 1 otherwise.
         */
        public void addZombieKill(UUID uuid) { zombieKills.merge(uuid, 1, Integer::sum); }
        public int getZombieKills(UUID uuid) { return zombieKills.getOrDefault(uuid, 0); }
        public int getVillagerCount() { return villagers.size(); }
        
        /**
         * Runs one tick and returns false when the game should be dropped. Order: powerup timers
         * and dropped items, once-per-second upkeep, damage buff, villager glow, barricade expiry,
         * scoreboard, villager and guard checks, last-enemy handling, shop countdown (which
         * returns early), wave-clear detection and finally the boss trigger.
         */
        public boolean tick(ServerLevel level) {
            if (gameOver) return false;
            tickCounter++;

            // Each removeIf decrements in place and drops entries that reach 0, so a value of 600
            // lasts 600 ticks and the key is gone on the last one.
            doublePointsTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            oneHitTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            speedPowerupTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            poisonPowerupTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            berserkerTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            combatDamageCooldownTicks.entrySet().removeIf(entry -> {
                entry.setValue(entry.getValue() - 1);
                return entry.getValue() <= 0;
            });

            // A dropped powerup is forgotten once m_6084_ is false for it (picked up or removed),
            // and discarded when its f_19797_ counter passes 1200 for bad types or 3600 for good
            // ones.
            Iterator<ItemEntity> powerIt = droppedPowerups.iterator();
            while (powerIt.hasNext()) {
                ItemEntity ie = powerIt.next();
                if (!ie.m_6084_()) {
                    powerIt.remove();
                    continue;
                }
                String type = ie.m_32055_().m_41784_().m_128461_("VD_PowerUp");
                boolean isBad = "POISON".equals(type) || "POINT_CLEAR".equals(type) || "ITEM_CLEAR".equals(type) || "BLACKOUT".equals(type) || "HORDE_CALL".equals(type) || "MOLASSES".equals(type);
                int maxTicks = isBad ? 1200 : 3600;
                if (ie.f_19797_ > maxTicks) {
                    ie.m_146870_();
                    powerIt.remove();
                }
            }

            // Once per second each berserker loses 1 health, never going below 2, so the drain
            // alone cannot kill; a player at 2.5 drops to 2, one at 2 is left as is.
            if (tickCounter % 20 == 0) {
                for (UUID bUuid : berserkerTicks.keySet()) {
                    ServerPlayer bp = level.m_7654_().m_6846_().m_11259_(bUuid);
                    if (bp != null && bp.m_6084_()) {
                        if (bp.m_21223_() > 2.0f) {
                            bp.m_21153_(Math.max(2.0f, bp.m_21223_() - 1.0f));
                            GameManager.syncPlayerHealth(bp);
                        }
                        level.m_8767_(ParticleTypes.f_123744_, 
                                bp.m_20185_(), bp.m_20186_() + 1.0, bp.m_20189_(), 5, 0.2, 0.3, 0.2, 0.02);
                    }
                }

                // Once per second each resolvable arena player loses the MobEffects.f_19618_
                // effect, and the three values read from m_36324_ are pinned: the first raised to
                // 20 when lower, the second set to 0 when above it, the third brought back to 0 by
                // adding its negation.
                for (UUID pId : GameManager.getArenaPlayers(arenaName)) {
                    ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(pId);
                    if (sp != null) {
                        if (sp.m_21023_(MobEffects.f_19618_)) {
                            sp.m_21195_(MobEffects.f_19618_);
                        }
                        if (sp.m_36324_().m_38702_() < 20) {
                            sp.m_36324_().m_38705_(20);
                        }
                        if (sp.m_36324_().m_38722_() > 0) {
                            sp.m_36324_().m_38717_(0);
                        }
                        if (sp.m_36324_().m_150380_() > 0) {
                            sp.m_36324_().m_38703_(-sp.m_36324_().m_150380_());
                        }
                    }
                }
            }

            // The damage upgrade is a 40-tick effect renewed on every tick with amplifier level
            // minus 1, so level 1 gives 0 and level 3 gives 2; it lapses within 40 ticks once the
            // player no longer resolves or is not alive.
            for (Map.Entry<UUID, Integer> entry : playerDamageUpgradeLvl.entrySet()) {
                int lvl = entry.getValue();
                if (lvl > 0) {
                    ServerPlayer p = level.m_7654_().m_6846_().m_11259_(entry.getKey());
                    if (p != null && p.m_6084_()) {
                        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, lvl - 1, false, false, false));
                    }
                }
            }
            
            // Level 1 sets 3600 ticks, level 2 8400 and level 3 -1, which the test treats as
            // endless; each pass reapplies a 40-tick effect to every resolvable tracked villager.
            // Buying the next level restarts the timer at that level's full length rather than
            // adding to what is left.
            if (glowingLvl > 0) {
                if (glowingTicksLocal > 0) glowingTicksLocal--;
                if (glowingTicksLocal > 0 || glowingTicksLocal == -1) {
                    for (UUID villagerId : villagers) {
                        Entity v = level.m_8791_(villagerId);
                        if (v instanceof LivingEntity) {
                            ((LivingEntity)v).m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false, false));
                        }
                    }
                }
            }
            
            // Each barricade counts down from 600; at 0 the position is broken through m_46961_
            // only if it still holds the barricade block, so a position now holding something else
            // is left alone, and the entry is removed either way.
            if (!barricadeLifetimes.isEmpty()) {
                Iterator<Map.Entry<BlockPos, Integer>> it = barricadeLifetimes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<BlockPos, Integer> entry = it.next();
                    int timeLeft = entry.getValue() - 1;
                    if (timeLeft <= 0) {
                        if (level.m_8055_(entry.getKey()).m_60713_(Blocks.f_50183_)) {
                            level.m_46961_(entry.getKey(), false);
                        }
                        it.remove();
                    } else {
                        entry.setValue(timeLeft);
                    }
                }
            }
            
            if (tickCounter % 20 == 0) {
                updateScoreboard(level);
            }
            
            // checkVillagers prunes lost villagers first; an empty list ends the game as lost and
            // returns false so the manager drops it this same tick.
            if (tickCounter % 20 == 0) {
                checkVillagers(level);
                if (villagers.isEmpty()) {
                    endGame(Component.m_237115_("combat_zone.vd.game_over.villagers_dead"));
                    return false;
                }
                
                // Guards (VD_Guard tag) are searched in the map box grown by 100; any outside the
                // box is moved back to the first player spawn, else the first villager spawn, else
                // pos1, one block up and centred.
                AABB guardBounds = new AABB(mc.pos1, mc.pos2);
                BlockPos safeSpawn = mc.pos1;
                if (!mc.spawns.isEmpty()) safeSpawn = mc.spawns.get(0);
                else if (!mc.villagerSpawns.isEmpty()) safeSpawn = mc.villagerSpawns.get(0);

                for (LivingEntity guard : level.m_45976_(LivingEntity.class, guardBounds.m_82400_(100))) {
                    if (guard.getPersistentData().m_128471_("VD_Guard")) {
                        if (!guardBounds.m_82390_(guard.m_20182_())) {
                            guard.m_6021_(safeSpawn.m_123341_() + 0.5, safeSpawn.m_123342_() + 1, safeSpawn.m_123343_() + 0.5);
                        }
                        if (guard instanceof IronGolem golem) {
                            // Iron golem guards have their max health attribute reset to 100 if
                            // changed and any health above 100 cut back, so golem guards stay at
                            // 100.
                            if (golem.m_21233_() != 100.0F) {
                                AttributeInstance hpAttr = golem.m_21051_(Attributes.f_22276_);
                                if (hpAttr != null) hpAttr.m_22100_(100.0);
                            }
                            if (golem.m_21223_() > 100.0F) {
                                golem.m_21153_(100.0F);
                            }
                        }
                    }
                }
            }
            
            
            // When 1 to 3 enemies remain, m_146915_(true) is applied to each of them on every
            // tick, the same call made on powerup drops and bosses.
            if (waveEnemies.size() > 0 && waveEnemies.size() <= 3) {
                for (UUID id : waveEnemies) {
                    Entity e = level.m_8791_(id);
                    if (e instanceof LivingEntity) {
                        e.m_146915_(true);
                    }
                }
            }
            
            // During the countdown nothing below runs, so no wave-clear check and no boss trigger.
            // At 0 the whole wave spawns in one tick; spawnEnemy can give up on a spawn, so fewer
            // than enemiesToSpawn may appear, and the counter is zeroed regardless.
            if (shopTicks > 0) {
                shopTicks--;
                if (shopTicks == 0) {
                    GameManager.broadcast(arenaName, Component.m_237115_("combat_zone.vd.wave.enemies_attacking"));
                    for (int i = 0; i < enemiesToSpawn; i++) spawnEnemy(level);
                    enemiesToSpawn = 0;
                }
                return true;
            }
            
            // A wave counts as cleared only after 100 consecutive ticks (5 seconds) with nothing
            // left to spawn and no live tracked enemy; any tick with a live enemy resets the
            // count.
            if (enemiesToSpawn <= 0 && isWaveCleared(level)) {
                emptyArenaTicks++;
                if (emptyArenaTicks >= 100) { 
                    onWaveCleared(level);
                    // maxWaves of 0 or less means endless; otherwise clearing wave maxWaves wins.
                    // onWaveCleared runs first, so the final wave still grants achievement
                    // progress and XP.
                    if (maxWaves > 0 && wave >= maxWaves) {
                        endGame(Component.m_237110_("combat_zone.vd.game_over.village_defended", maxWaves), true);
                        return false;
                    }
                    GameManager.broadcast(arenaName, Component.m_237110_("combat_zone.vd.wave.cleared", wave));
                    
                    
                    // Iron golem guards regain 3% of their maximum after each cleared wave, 3 for
                    // a 100-max golem.
                    for(LivingEntity guard : level.m_45976_(LivingEntity.class, new AABB(mc.pos1, mc.pos2).m_82400_(100))) {
                        if (guard.getPersistentData().m_128471_("VD_Guard")) {
                            if (guard instanceof IronGolem golem) golem.m_5634_((float)(golem.m_21233_() * 0.03)); 
                        }
                    }

                    
                    
                    shopTicks = 300;
                    emptyArenaTicks = 0;
                    
                    // Revival happens before prepareNextWave, so fallen players are back for the
                    // next wave's shop countdown.
                    VillageDefenseManager.reviveDeadPlayers(arenaName);
                    
                    prepareNextWave();
                }
            } else {
                emptyArenaTicks = 0;
            }
            
            // On a boss wave with a bossSpawn set to something other than the origin, the boss
            // appears once a live wave enemy's m_20275_ to the block-centred spawn point is 16 or
            // less, or, failing that, once the wave is cleared.
            if (bossWave && !bossSpawned && mc.bossSpawn != null && !mc.bossSpawn.equals(BlockPos.f_121853_)) {
                boolean triggerBoss = false;
                // Spawn the boss once an enemy comes close to the boss spawn
                for (UUID enemyId : new ArrayList<>(waveEnemies)) {
                    Entity entity = level.m_8791_(enemyId);
                    if (entity instanceof Mob mob && mob.m_6084_()) {
                        double dist = mob.m_20275_(mc.bossSpawn.m_123341_() + 0.5, mc.bossSpawn.m_123342_(), mc.bossSpawn.m_123343_() + 0.5);
                        if (dist <= 16.0) { 
                            triggerBoss = true;
                            break;
                        }
                    }
                }
                
                // Safety trigger: if the wave is clear, spawn the boss
                if (!triggerBoss && enemiesToSpawn <= 0 && isWaveCleared(level)) {
                    // This fallback fires on the first empty tick, long before the 100-tick clear
                    // window ends, so the boss joins waveEnemies and the wave cannot finish
                    // without killing it; if spawnBoss fails, bossSpawned stays false and this is
                    // tried again next tick.
                    triggerBoss = true;
                }
                
                if (triggerBoss) {
                    spawnBoss(level);
                }
            }
            return true;
        }
        
        /**
         * Achievement progress is set to the cleared wave number rather than incremented; each
         * resolvable player also gets 2 rank XP, plus 1 coin on waves 5, 10, 15 and so on.
         */
        private void onWaveCleared(ServerLevel level) {
            List<UUID> players = GameManager.getArenaPlayers(arenaName);
            for (UUID id : players) {
                ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(id);
                if (sp != null) {
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_5, wave);
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_10, wave);
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_15, wave);
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_20, wave);
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_30, wave);
                    AchievementManager.setProgress(sp, Achievement.VD_WAVE_50, wave);
                    RankManager.addXp(sp, 2, "Wave " + wave + " Survived");
                    if (wave % 5 == 0) {
                        SkinManager.addCoins(sp, 1);
                    }
                }
            }
        }

        /**
         * Called once per second from tick: action-bar text with the wave, villager count and the
         * player's own kills, plus a VDStatusPacket with wave and villager count.
         */
        private void updateScoreboard(ServerLevel level) {
            List<UUID> players = GameManager.getArenaPlayers(arenaName);
            for (UUID uuid : players) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(uuid);
                if (p != null) {
                    int kills = getZombieKills(uuid);
                    p.m_5661_(Component.m_237110_(
                        "combat_zone.vd.actionbar",
                        wave, villagers.size(), kills), true);
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), 
                        new VDStatusPacket(arenaName, wave, villagers.size()));
                }
            }
        }

        /**
         * Each branch sets cost only below its level cap and marks success only when the points
         * read at the start cover it; the deduction happens once after the branches. Upgrade costs
         * ignore the discount level and the difficulty price multiplier.
         */
        public void buyUpgrade(ServerPlayer player, String type) {
            int points = getPoints(player.m_20148_());
            boolean success = false;
            int cost = 0;
            
            // Damage costs 150, 350 then 750 per player, up to level 3.
            if ("DAMAGE".equals(type)) {
                int currentLvl = playerDamageUpgradeLvl.getOrDefault(player.m_20148_(), 0);
                if (currentLvl < 3) {
                    cost = currentLvl == 0 ? 150 : (currentLvl == 1 ? 350 : 750);
                    if (points >= cost) {
                        playerDamageUpgradeLvl.put(player.m_20148_(), currentLvl + 1);
                        success = true;
                    }
                }
            }
            else if ("HEALTH".equals(type)) {
                int currentLvl = playerHealthUpgradeLvl.getOrDefault(player.m_20148_(), 0);
                if (currentLvl < 20) {
                    // Cost grows by 3 per level: 5, 8, 11 up to 62 for the twentieth, so all
                    // twenty cost 5 × 20 + 3 × (0 + … + 19) = 100 + 570 = 670 points.
                    cost = 5 + (currentLvl * 3);
                    if (points >= cost) {
                        playerHealthUpgradeLvl.put(player.m_20148_(), currentLvl + 1);
                        success = true;
                        updatePlayerMaxHealth(player);
                    }
                }
            }
            else if ("ARMOR".equals(type)) {
                // Armor costs 20, 25, then 35, shared by the team.
                if (armorLvl < 3) {
                    cost = armorLvl == 0 ? 20 : (armorLvl == 1 ? 25 : 35);
                    if (points >= cost) { armorLvl++; success = true; }
                }
            }
            else if ("GUARDS".equals(type)) {
                if (guardLvl < 3) {
                    cost = guardLvl == 0 ? 10 : (guardLvl == 1 ? 25 : 50);
                    if (points >= cost) { 
                        guardLvl++; 
                        success = true;
                        // guardLvl is raised first, so spawnGuards gets the new tier: tier 1 adds
                        // five skeleton guards, tier 2 one iron golem, tier 3 five stronger
                        // skeletons plus another golem.
                        spawnGuards(guardLvl);
                    }
                }
            }
            else if ("BARRICADES".equals(type)) {
                if (barricadesBought < 10) {
                    cost = 25;
                    if (points >= cost) {
                        barricadesBought++;
                        success = true;
                        // Each purchase hands 10 tagged barricade blocks to every resolvable arena
                        // player, not just the buyer.
                        giveBarricades();
                    }
                }
            }
            else if ("GLOWING".equals(type)) {
                if (glowingLvl < 3) {
                    cost = glowingLvl == 0 ? 10 : (glowingLvl == 1 ? 25 : 75);
                    if (points >= cost) {
                        glowingLvl++;
                        success = true;

                        // 3600 ticks is 3 minutes and 8400 is 7 minutes at 20 ticks per second;
                        // level 3 uses -1 for no limit.
                        if (glowingLvl == 1) glowingTicksLocal = 3600; 
                        else if (glowingLvl == 2) glowingTicksLocal = 8400; 
                        else glowingTicksLocal = -1;
                    }
                }
            }
            else if ("DISCOUNT".equals(type)) {
                if (discountLvl < 3) {
                    // Discount levels cost 20, 40 and 60 and cut shop item prices by 10%, 20% and
                    // 30% in the price formula.
                    cost = discountLvl == 0 ? 20 : (discountLvl == 1 ? 40 : 60);
                    if (points >= cost) {
                        discountLvl++;
                        success = true;
                    }
                }
            }
            
            // The balance read at the top is what the deduction uses; an unknown type, a capped
            // level or too few points only sends the failure message. On success the upgrade
            // screen is re-sent with the new levels.
            if (success) {
                playerPoints.put(player.m_20148_(), points - cost);
                player.m_213846_(Component.m_237110_("combat_zone.vd.upgrade.purchased", Component.m_237115_("combat_zone.vd.upgrade." + type.toLowerCase())));
                GameManager.forceUpdateArenaPlayerList(arenaName);
                VillageDefenseManager.handleOpenUpgradeShop(arenaName, player);
            } else {
                player.m_213846_(Component.m_237115_("combat_zone.vd.upgrade.failed").m_130940_(ChatFormatting.RED));
            }
        }

        /**
         * Removes and re-adds the modifier under one fixed UUID, so repeated calls replace rather
         * than stack; level n adds 2n with an ADDITION operation (level 5 gives +10) and calls
         * m_5634_ with 2n. cleanup removes the same UUID.
         */
        public void updatePlayerMaxHealth(ServerPlayer p) {
            AttributeInstance attr = p.m_21051_(Attributes.f_22276_);
            if (attr != null) {
                UUID modId = UUID.fromString("11111111-2222-3333-4444-555555555555");
                attr.m_22120_(modId);
                int lvl = playerHealthUpgradeLvl.getOrDefault(p.m_20148_(), 0);
                if (lvl > 0) {
                    attr.m_22125_(new AttributeModifier(modId, "VD Health Upgrade", lvl * 2, AttributeModifier.Operation.ADDITION));
                    p.m_5634_(lvl * 2); 
                }
                GameManager.syncPlayerHealth(p); 
            }
        }



        
        /**
         * Multiplier on shop prices: solo play 0.8, 1.0, 1.1, 1.2 for difficulty 0 to 3 and 1.35
         * above; two or more players 0.9, 1.0, 1.15, 1.3 and 1.65. The player count is read on
         * every price calculation.
         */
        private float getDifficultyPriceMultiplier() {
            int playerCount = GameManager.getArenaPlayers(arenaName).size();
            if (playerCount <= 1) {
                return difficulty == 0 ? 0.8f : difficulty == 1 ? 1.0f : difficulty == 2 ? 1.1f : difficulty == 3 ? 1.2f : 1.35f;
            } else {
                return difficulty == 0 ? 0.9f : difficulty == 1 ? 1.0f : difficulty == 2 ? 1.15f : difficulty == 3 ? 1.3f : 1.65f;
            }
        }


        
        /**
         * Guards spawn at the first player spawn, else the first villager spawn, else pos1, one
         * block up and centred, and carry the VD_Guard tag that friendly-fire and targeting checks
         * read.
         */
        private void spawnGuards(int tier) {
            ServerLevel level = GameManager.getArenaLevel(arenaName);
            if (level == null) return;
            BlockPos spawn = mc.pos1;
            if (!mc.spawns.isEmpty()) spawn = mc.spawns.get(0);
            else if (!mc.villagerSpawns.isEmpty()) spawn = mc.villagerSpawns.get(0);
            
            if (tier == 1 || tier == 3) {
                 for (int i = 0; i < 5; i++) {
                     Skeleton guard = EntityType.f_20524_.m_20615_(level);
                     if (guard != null) {
                         guard.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 1, spawn.m_123343_() + 0.5);
                         guard.getPersistentData().m_128379_("VD_Guard", true);
                         guard.m_21530_();
                         
                         
                         guard.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                         
                         AttributeInstance hp = guard.m_21051_(Attributes.f_22276_);
                         // Tier 1 skeletons get a 50 health maximum; tier 3 skeletons get 75, an
                         // extra chest item and a permanent effect, and the m_21409_ value of all
                         // three slots is set to 0.
                         if (tier == 1) {
                             guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
                             if (hp != null) hp.m_22100_(50.0);
                             guard.m_21153_(50.0f);
                         } else if (tier == 3) {
                             guard.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                             guard.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
                             if (hp != null) hp.m_22100_(75.0);
                             guard.m_21153_(75.0f);
                             guard.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, 0, false, false, false));
                         }
                         
                         guard.m_21409_(EquipmentSlot.HEAD, 0f); 
                             guard.m_21409_(EquipmentSlot.MAINHAND, 0f);
                         guard.m_21409_(EquipmentSlot.CHEST, 0f);
                         
                         
                         // All of the skeleton's target goals are removed and replaced by one that
                         // picks Mob instances whose registry id is in the map's
                         // registeredEnemies, so guards target only registered enemy types.
                         guard.f_21346_.m_262460_(goal -> true);
                         
                         
                         
                         guard.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(guard, Mob.class, 10, true, false, 
                                 (e) -> e instanceof Mob && mc.registeredEnemies.contains(ForgeRegistries.ENTITY_TYPES.getKey(((Mob)e).m_6095_()).toString())
                         ));
                         
                         level.m_7967_(guard);
                     }
                 }
            }
            
            if (tier == 2 || tier == 3) {
                 // The golem gets attack 25 and a 100 maximum, then goals are rebuilt: melee,
                 // moving toward its target, strolling and looking, with the same registered-enemy
                 // targeting as the skeletons.
                 IronGolem golem = EntityType.f_20460_.m_20615_(level);
                 if (golem != null) {
                     golem.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 1, spawn.m_123343_() + 0.5);
                     golem.getPersistentData().m_128379_("VD_Guard", true);
                     golem.m_21530_();
                     
                     
                     AttributeInstance attack = golem.m_21051_(Attributes.f_22281_);
                     if (attack != null) attack.m_22100_(25.0);
                     
                     AttributeInstance hp = golem.m_21051_(Attributes.f_22276_);
                     if (hp != null) hp.m_22100_(100.0);
                     golem.m_21153_(100.0f);
                     
                     
                     golem.f_21345_.m_262460_(goal -> true);
                     golem.f_21345_.m_25352_(1, new MeleeAttackGoal(golem, 1.0, true));
                     golem.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(golem, 0.9, 32.0f));
                     golem.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(golem, 0.6D));
                     golem.f_21345_.m_25352_(4, new LookAtPlayerGoal(golem, Player.class, 6.0F));
                     golem.f_21345_.m_25352_(5, new RandomLookAroundGoal(golem));
                     
                     golem.f_21346_.m_262460_(goal -> true);
                     golem.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(golem, Mob.class, 10, true, false, 
                             (e) -> e instanceof Mob && mc.registeredEnemies.contains(ForgeRegistries.ENTITY_TYPES.getKey(((Mob)e).m_6095_()).toString())
                     ));
                     
                     level.m_7967_(golem);
                 }
            }
        }
        
        private void giveBarricades() {
             ServerLevel level = GameManager.getArenaLevel(arenaName);
             if (level == null) return;
             for (UUID uuid : GameManager.getArenaPlayers(arenaName)) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(uuid);
                if (p != null) {
                    ItemStack bars = new ItemStack(Blocks.f_50183_, 10);
                    bars.m_41784_().m_128379_("VD_Barricade", true);
                    // When the inventory cannot take the stack, it is handed to m_36176_ instead.
                    if (!p.m_150109_().m_36054_(bars)) {
                        p.m_36176_(bars, false);
                    }
                }
            }
        }


        /**
         * Shop choice order: a non-empty global shop opens the flat shop; else configured
         * categories open the category menu; else the flat shop is built from the map's shop
         * chest.
         */
        public void handleShopInteraction(ServerPlayer player, Entity entity) {
            if (entity instanceof Villager) {
                 if (CombatZoneMod.data.globalVDShop != null && !CombatZoneMod.data.globalVDShop.isEmpty()) {
                     openShop(player);
                 } else if (CombatZoneMod.data.vdShopCategories != null && !CombatZoneMod.data.vdShopCategories.isEmpty()) {
                     List<OpenVDCategoryMenuPacket.CategoryEntry> categoryEntries = new ArrayList<>();
                     for (GameData.VDShopCategory cat : CombatZoneMod.data.vdShopCategories.values()) {
                         categoryEntries.add(new OpenVDCategoryMenuPacket.CategoryEntry(cat.name, cat.iconStackNbt));
                     }
                     PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenVDCategoryMenuPacket(arenaName, categoryEntries));
                 } else {
                     openShop(player);
                 }
            }
        }

        private void openShop(ServerPlayer player) {
            List<OpenShopPacket.ShopEntry> entries = new ArrayList<>();
            
            // Discount fraction for levels 1 to 3 is 0.10, 0.20 or 0.30, and 0 at level 0.
            float discount = discountLvl == 1 ? 0.10f : discountLvl == 2 ? 0.20f : discountLvl == 3 ? 0.30f : 0.0f;

            if (CombatZoneMod.data.globalVDShop != null && !CombatZoneMod.data.globalVDShop.isEmpty()) {
                for (Map.Entry<Integer, String> e : CombatZoneMod.data.globalVDShop.entrySet()) {
                    int slotIndex = e.getKey();
                    String nbt = e.getValue();
                    ItemStack stack = GameData.nbtToStack(nbt);
                    if (!stack.m_41619_()) {
                        // Prices are looked up by the item's NBT string; an item without a price
                        // entry costs 100 before discount and multiplier.
                        int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                        // Worked price: base 100, discount level 2 and a solo difficulty 3 game
                        // give 100 × 0.8 × 1.2 = 96; base 25, 10% off, group difficulty 2 gives 25
                        // × 0.9 × 1.15 = 25.875, cast down to 25.
                        int price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                        entries.add(new OpenShopPacket.ShopEntry(stack, price, slotIndex));
                    }
                }
            } else {
                ServerLevel level = (ServerLevel) player.m_9236_();
                // Chest slot indices become shop slot numbers, so buyItem reads the same chest
                // slot back; empty slots are skipped but leave gaps in the numbering.
                if (level.m_7702_(mc.shopChest) instanceof ChestBlockEntity chest) {
                    IItemHandler handler = chest.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                    if (handler != null) {
                        for (int i = 0; i < handler.getSlots(); i++) {
                            ItemStack stack = handler.getStackInSlot(i);
                            if (!stack.m_41619_()) {
                                // The chest stack is serialized to find its price, so a price
                                // entry only applies when it matches that serialized string
                                // exactly.
                                String nbt = GameData.stackToNbt(stack);
                                int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                                int price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                                entries.add(new OpenShopPacket.ShopEntry(stack, price, i));
                            }
                        }
                    }
                }
            }
            int points = getPoints(player.m_20148_());
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                new OpenShopPacket(arenaName, points, entries));
        }
        /**
         * Records the category per player before sending, which makes a later buyItem resolve
         * slots against this category; an unknown category name does nothing.
         */
        public void openCategoryShop(ServerPlayer player, String categoryName) {
            GameData.VDShopCategory cat = CombatZoneMod.data.vdShopCategories.get(categoryName);
            if (cat != null) {
                openCategoryPerPlayer.put(player.m_20148_(), categoryName);
                List<OpenShopPacket.ShopEntry> entries = new ArrayList<>();
                float discount = discountLvl == 1 ? 0.10f : discountLvl == 2 ? 0.20f : discountLvl == 3 ? 0.30f : 0.0f;
                for (Map.Entry<Integer, String> e : cat.slotItems.entrySet()) {
                    int slotIndex = e.getKey();
                    String nbt = e.getValue();
                    ItemStack stack = GameData.nbtToStack(nbt);
                    if (!stack.m_41619_()) {
                        int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                        int price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                        entries.add(new OpenShopPacket.ShopEntry(stack, price, slotIndex));
                    }
                }
                int points = getPoints(player.m_20148_());
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                    new OpenShopPacket(arenaName, points, entries));
            }
        }
        
        /**
         * Lists other arena players whose position has an m_123331_ of 16 or less to any ATM
         * position as transfer targets; with no ATMs or no arena level the list is empty.
         */
        public void openAtm(ServerPlayer player) {
            List<String> nearbyTeammates = new ArrayList<>();
            ServerLevel level = GameManager.getArenaLevel(arenaName);
            if (level != null && mc.atms != null) {
                for (UUID id : GameManager.getArenaPlayers(arenaName)) {
                    if (id.equals(player.m_20148_())) continue;
                    ServerPlayer other = level.m_7654_().m_6846_().m_11259_(id);
                    if (other != null) {
                        boolean nearAtm = false;
                        for (BlockPos atmPos : mc.atms) {
                            if (other.m_20183_().m_123331_(atmPos) <= 16.0) {
                                nearAtm = true;
                                break;
                            }
                        }
                        if (nearAtm) {
                            nearbyTeammates.add(other.m_7755_().getString());
                        }
                    }
                }
            }
            int myPoints = getPoints(player.m_20148_());
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), 
                new OpenAtmPacket(arenaName, myPoints, nearbyTeammates));
        }

        
        /**
         * Resolves stack and price from the shop source the player was shown: the open category if
         * it still exists, else the global shop, else the map chest. The price is recomputed at
         * purchase, so discount or player-count changes since the menu opened apply.
         */
        public void buyItem(ServerPlayer player, int slot) {
            String openCat = openCategoryPerPlayer.get(player.m_20148_());
            ItemStack stack = ItemStack.f_41583_;
            // This default matters only when a stack is found, and every path that finds one also
            // sets the price.
            int price = 100;
            
            if (openCat != null && CombatZoneMod.data.vdShopCategories.containsKey(openCat)) {
                GameData.VDShopCategory cat = CombatZoneMod.data.vdShopCategories.get(openCat);
                String nbt = cat.slotItems.get(slot);
                if (nbt != null) {
                    stack = GameData.nbtToStack(nbt);
                    float discount = discountLvl == 1 ? 0.10f : discountLvl == 2 ? 0.20f : discountLvl == 3 ? 0.30f : 0.0f;
                    int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                    price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                }
            } else if (CombatZoneMod.data.globalVDShop != null && CombatZoneMod.data.globalVDShop.containsKey(slot)) {
                String nbt = CombatZoneMod.data.globalVDShop.get(slot);
                if (nbt != null) {
                    stack = GameData.nbtToStack(nbt);
                    float discount = discountLvl == 1 ? 0.10f : discountLvl == 2 ? 0.20f : discountLvl == 3 ? 0.30f : 0.0f;
                    int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                    price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                }
            } else {
                ServerLevel level = (ServerLevel) player.m_9236_();
                if (level.m_7702_(mc.shopChest) instanceof ChestBlockEntity chest) {
                    IItemHandler handler = chest.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                    if (handler != null && slot >= 0 && slot < handler.getSlots()) {
                        stack = handler.getStackInSlot(slot);
                        if (!stack.m_41619_()) {
                            String nbt = GameData.stackToNbt(stack);
                            float discount = discountLvl == 1 ? 0.10f : discountLvl == 2 ? 0.20f : discountLvl == 3 ? 0.30f : 0.0f;
                            int basePrice = CombatZoneMod.data.globalShopPrices.getOrDefault(nbt, 100);
                            price = (int) (basePrice * (1.0f - discount) * getDifficultyPriceMultiplier());
                        }
                    }
                }
            }
            
            // An empty or unknown slot does nothing; otherwise, with enough points the price is
            // deducted and a copy of the stack is given, handed to m_36176_ when the inventory is
            // full.
            if (!stack.m_41619_()) {
                int points = getPoints(player.m_20148_());
                if (points >= price) {
                    playerPoints.put(player.m_20148_(), points - price);
                    ItemStack buy = stack.m_41777_();
                    if (!player.m_150109_().m_36054_(buy)) {
                        player.m_36176_(buy, false);
                    }
                    player.m_213846_(Component.m_237110_("combat_zone.vd.shop.purchased", stack.m_41786_()));
                    GameManager.forceUpdateArenaPlayerList(arenaName);
                } else {
                    player.m_213846_(Component.m_237110_("combat_zone.vd.shop.not_enough_points", price).m_130940_(ChatFormatting.RED));
                }
            }
        }
        
        /**
         * Regular wave spawn; horde spawns go through the two-argument form with true.
         */
        private void spawnEnemy(ServerLevel level) {
            spawnEnemy(level, false);
        }

        /**
         * Spawns at most one enemy, trying up to 5 random zombie spawn points; with no zombie
         * spawns configured it returns without spawning.
         */
        private void spawnEnemy(ServerLevel level, boolean isHorde) {
            if (mc.zombieSpawns == null || mc.zombieSpawns.isEmpty()) return;
            
            for (int attempt = 0; attempt < 5; attempt++) {
                BlockPos spawnPos = mc.zombieSpawns.get(level.f_46441_.m_188503_(mc.zombieSpawns.size()));
                
                
                // A point is skipped when both its block and the one above pass m_60831_; that
                // uses up one of the 5 attempts.
                if (level.m_8055_(spawnPos).m_60831_(level, spawnPos) && 
                    level.m_8055_(spawnPos.m_7494_()).m_60831_(level, spawnPos.m_7494_())) {
                    continue;
                }

                // Types whose configured min wave exceeds the current wave are left out (default
                // min wave 1); if none qualify, all registered enemies are allowed, and with none
                // registered the pool is just the zombie id.
                List<String> availableEnemies = new ArrayList<>();
                if (mc.registeredEnemies != null) {
                    for (String enemy : mc.registeredEnemies) {
                        int minWave = mc.registeredEnemyMinWave != null ? mc.registeredEnemyMinWave.getOrDefault(enemy, 1) : 1;
                        if (wave >= minWave) {
                            availableEnemies.add(enemy);
                        }
                    }
                }
                if (availableEnemies.isEmpty()) {
                    if (mc.registeredEnemies != null && !mc.registeredEnemies.isEmpty()) {
                        availableEnemies.addAll(mc.registeredEnemies);
                    } else {
                        availableEnemies.add("minecraft:zombie"); 
                    }
                }

                String typeId = availableEnemies.get(level.f_46441_.m_188503_(availableEnemies.size()));
                // An id not found in the registry falls back to EntityType.f_20501_.
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
                if (type == null) type = EntityType.f_20501_; 
                
                Entity entity = type.m_20615_(level);
                // A non-Mob type, like a refused add below, uses up an attempt and the loop moves
                // on; after 5 failed attempts the enemy is simply not spawned.
                if (entity instanceof Mob mob) {
                entity.getPersistentData().m_128379_("VD_Enemy", true);
                if (isHorde) {
                    entity.getPersistentData().m_128379_("VD_HordeEnemy", true);
                    mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6000, 0, false, false));
                }
                
                
                // Random offset in [-0.2, 0.2) on x and z around the block centre, so several
                // enemies from one point do not share an exact position.
                double offX = (level.f_46441_.m_188500_() - 0.5) * 0.4;
                double offZ = (level.f_46441_.m_188500_() - 0.5) * 0.4;
                mob.m_6034_(spawnPos.m_123341_() + 0.5 + offX, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5 + offZ);
                
                AttributeInstance followRange = 
                    mob.m_21051_(Attributes.f_22277_);
                if (followRange != null) {
                    // A follow range of 100 is set for every enemy with that attribute.
                    followRange.m_22100_(100.0);
                }
                
                
                // At strengthMultiplier 1.2 the hpAttr base is multiplied by 1.2 (20 becomes 24)
                // and health set to it, the dmgAttr base by 1 + 0.2 × 0.5 = 1.1, and the armorAttr
                // base raised by 0.4.
                if (strengthMultiplier > 1.0) {
                    AttributeInstance hpAttr = mob.m_21051_(Attributes.f_22276_);
                    if (hpAttr != null) {
                        hpAttr.m_22100_(hpAttr.m_22115_() * strengthMultiplier);
                        mob.m_21153_((float) hpAttr.m_22115_());
                    }
                    AttributeInstance dmgAttr = mob.m_21051_(Attributes.f_22281_);
                    if (dmgAttr != null) {
                        dmgAttr.m_22100_(dmgAttr.m_22115_() * (1.0 + (strengthMultiplier - 1.0) * 0.5));
                    }
                    AttributeInstance armorAttr = mob.m_21051_(Attributes.f_22284_);
                    if (armorAttr != null) {
                        armorAttr.m_22100_(armorAttr.m_22115_() + (strengthMultiplier - 1.0) * 2.0);
                    }
                }

                
                mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
                mob.m_21409_(EquipmentSlot.HEAD, 0.0f);
                
                
                // Every existing goal is removed, so whatever its own AI, each enemy uses only
                // what is added below: targeting order is hurt-retaliation, villagers, players,
                // iron golems, then guards.
                mob.f_21345_.m_262460_(goal -> true);
                mob.f_21346_.m_262460_(goal -> true);

                if (mob instanceof PathfinderMob pathfinderMob) {
                    mob.f_21346_.m_25352_(1, new VDPlayerHurtTargetGoal(pathfinderMob, 32.0));
                    mob.f_21345_.m_25352_(2, new MeleeAttackGoal(pathfinderMob, 1.25, false));
                    mob.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(pathfinderMob, 1.0));
                    mob.f_21345_.m_25352_(4, new LookAtPlayerGoal(pathfinderMob, Player.class, 8.0F));
                    mob.f_21345_.m_25352_(5, new RandomLookAroundGoal(pathfinderMob));
                }
                // These target goals are added for every mob, while only PathfinderMob types
                // receive the melee, stroll and look goals above.
                mob.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(mob, Villager.class, false));
                mob.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(mob, Player.class, true));
                mob.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(mob, IronGolem.class, true));
                
                
                mob.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(mob, Mob.class, 10, true, false, 
                    (e) -> e instanceof LivingEntity && e.getPersistentData().m_128471_("VD_Guard")
                ));

                if (mob instanceof PathfinderMob pathMob) {
                    if (mob.m_21573_() instanceof GroundPathNavigation nav) {
                        nav.m_26477_(true);
                        nav.m_148214_(true);
                    }
                     
                    // Path-type values of 6 for closed wooden and iron doors and 0 for open doors
                    // let routes lead through doors, and VDBreakDoorGoal at priority 1 handles
                    // doors in the way.
                    pathMob.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, 6.0f);
                    pathMob.m_21441_(BlockPathTypes.DOOR_OPEN, 0.0f);
                     pathMob.m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, 6.0f);

                    mob.f_21345_.m_25352_(1, new VDBreakDoorGoal(mob, mc)); 
                }

                
                // The first spawn of each type per game sends its stats to every resolvable arena
                // player; the values are read after the strength scaling above, and absent
                // attributes are sent as 0.
                if (!seenEnemies.contains(typeId)) {
                    seenEnemies.add(typeId);
                    
                    float hp = mob.m_21233_();
                    float dmg = mob.m_21051_(Attributes.f_22281_) != null ? (float)mob.m_21133_(Attributes.f_22281_) : 0;
                    float armor = mob.m_21051_(Attributes.f_22284_) != null ? (float)mob.m_21133_(Attributes.f_22284_) : 0;
                    float speed = mob.m_21051_(Attributes.f_22279_) != null ? (float)mob.m_21133_(Attributes.f_22279_) : 0;
                    String name = type.m_20676_().getString();
                    
                    // Broadcast to players
                    for (UUID pUuid : GameManager.getArenaPlayers(arenaName)) {
                        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(pUuid);
                        if (sp != null) {
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), 
                                new NewEnemyPacket(typeId, name, hp, dmg, armor, speed));
                        }
                    }
                }

                // The UUID is tracked only when the level accepts the entity; otherwise another
                // attempt runs with a fresh point and type.
                if (level.m_7967_(mob)) {
                    waveEnemies.add(mob.m_20148_());
                    return; 
                }
            }
            }
        }
        
        /**
         * Picks a boss from the global boss list (random among entries whose minWave is reached,
         * else the one with the lowest minWave), else from the map's registeredBosses. With
         * neither, or an unknown id, no boss spawns and bossSpawned stays false, so tick tries
         * again next tick.
         */
        private void spawnBoss(ServerLevel level) {
            if (bossSpawned || mc.bossSpawn == null || mc.bossSpawn.equals(BlockPos.f_121853_)) return;
            
            String typeId = null;
            String customBossName = null;
            
            if (CombatZoneMod.data != null && CombatZoneMod.data.globalVDBosses != null && !CombatZoneMod.data.globalVDBosses.isEmpty()) {
                List<GameData.VDBossData> eligible = new ArrayList<>();
                for (GameData.VDBossData b : CombatZoneMod.data.globalVDBosses) {
                    if (wave >= b.minWave) eligible.add(b);
                }
                
                if (!eligible.isEmpty()) {
                    GameData.VDBossData chosen = eligible.get(level.f_46441_.m_188503_(eligible.size()));
                    typeId = chosen.entityId;
                    customBossName = chosen.customName;
                } else {
                    
                    GameData.VDBossData lowest = CombatZoneMod.data.globalVDBosses.get(0);
                    for (GameData.VDBossData b : CombatZoneMod.data.globalVDBosses) {
                        if (b.minWave < lowest.minWave) lowest = b;
                    }
                    typeId = lowest.entityId;
                    customBossName = lowest.customName;
                }
            }

            if (typeId == null) {
                 if (mc.registeredBosses == null || mc.registeredBosses.isEmpty()) return;
                 typeId = mc.registeredBosses.get(level.f_46441_.m_188503_(mc.registeredBosses.size()));
            }

            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
            if (type == null) return;
            
            Entity entity = type.m_20615_(level);
            if (entity instanceof Mob boss) {
                boss.getPersistentData().m_128379_("VD_Boss", true);
                boss.getPersistentData().m_128379_("VD_Enemy", true);
                boss.m_21530_();

                // Scale stats with the wave and the strength multiplier
                double hpMultiplier = (1.0 + (wave * 0.5)) * strengthMultiplier;
                // hpMultiplier = (1 + 0.5 × wave) × strengthMultiplier: at wave 15 without
                // overflow it is 8.5, turning a base of 100 into 850; damage scales by (1 + 0.2 ×
                // wave) × (1 + 0.3 × (strength − 1)), 4× at wave 15.
                AttributeInstance hpAttr = boss.m_21051_(Attributes.f_22276_);
                if (hpAttr != null) hpAttr.m_22100_(hpAttr.m_22115_() * hpMultiplier);
                boss.m_21153_(boss.m_21233_());
                
                AttributeInstance dmgAttr = boss.m_21051_(Attributes.f_22281_);
                if (dmgAttr != null) dmgAttr.m_22100_(dmgAttr.m_22115_() * (1.0 + (wave * 0.2)) * (1.0 + (strengthMultiplier - 1.0) * 0.3));

                
                if (strengthMultiplier > 1.0) {
                     AttributeInstance armorAttr = boss.m_21051_(Attributes.f_22284_);
                     if (armorAttr != null) {
                         armorAttr.m_22100_(armorAttr.m_22115_() + (strengthMultiplier - 1.0) * 3.0);
                     }
                }
                
                AttributeInstance followRange = boss.m_21051_(Attributes.f_22277_);
                // Bosses get a 128 follow range against 100 for normal enemies.
                if (followRange != null) followRange.m_22100_(128.0);

                // A non-blank custom name, trimmed, replaces the type's display name; the wave
                // number is added through the translation key.
                Component displayComp = (customBossName != null && !customBossName.trim().isEmpty()) 
                        ? Component.m_237113_(customBossName.trim()) 
                        : type.m_20676_();
                
                boss.m_6593_(Component.m_237110_("combat_zone.vd.boss.name", displayComp, wave));
                boss.m_20340_(true);
                boss.m_146915_(true);
                
                boss.m_6034_(mc.bossSpawn.m_123341_() + 0.5, mc.bossSpawn.m_123342_(), mc.bossSpawn.m_123343_() + 0.5);
                
                // Replace the default AI
                boss.f_21345_.m_262460_(goal -> true);
                boss.f_21346_.m_262460_(goal -> true);
                
                if (boss instanceof PathfinderMob pathBoss) {
                    // Goal: Break through obstacles that block the path
                    boss.f_21345_.m_25352_(1, new VDBossBreakWallGoal(boss));
                    boss.f_21345_.m_25352_(2, new MeleeAttackGoal(pathBoss, 1.1, false));
                    boss.f_21345_.m_25352_(3, new WaterAvoidingRandomStrollGoal(pathBoss, 0.8));
                    boss.f_21345_.m_25352_(4, new LookAtPlayerGoal(pathBoss, Player.class, 8.0F));
                    boss.f_21345_.m_25352_(5, new RandomLookAroundGoal(pathBoss));
                    
                    if (boss.m_21573_() instanceof GroundPathNavigation nav) {
                        nav.m_26477_(true);
                        nav.m_148214_(true);
                    }
                    // Bosses check for villagers within 64 before retaliating, against 32 for
                    // normal enemies.
                    boss.f_21346_.m_25352_(1, new VDPlayerHurtTargetGoal(pathBoss, 64.0));
                }
                
                boss.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(boss, Villager.class, false));
                boss.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(boss, Player.class, true));
                boss.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(boss, IronGolem.class, true));
                boss.f_21346_.m_25352_(5, new NearestAttackableTargetGoal<>(boss, Mob.class, 10, true, false, 
                    (e) -> e instanceof LivingEntity && e.getPersistentData().m_128471_("VD_Guard")
                ));

                // Only a successful add marks the boss spawned and tracks it, which keeps the wave
                // open until it dies; NUKE skips it by its VD_Boss tag and ONE_HIT does not apply
                // to it.
                if (level.m_7967_(boss)) {
                    bossSpawned = true;
                    bossUUID = boss.m_20148_();
                    waveEnemies.add(boss.m_20148_());
                    GameManager.broadcast(
                    arenaName,    Component.m_237110_("combat_zone.vd.boss.arrived", boss.m_7770_()));
                    
                    // Broadcast Boss Info to UI
                    float hp = boss.m_21233_();
                    float dmg = boss.m_21051_(Attributes.f_22281_) != null ? (float)boss.m_21133_(Attributes.f_22281_) : 0;
                    float arm = boss.m_21051_(Attributes.f_22284_) != null ? (float)boss.m_21133_(Attributes.f_22284_) : 0;
                    float spd = boss.m_21051_(Attributes.f_22279_) != null ? (float)boss.m_21133_(Attributes.f_22279_) : 0;
                    
                    // Boss name framed with obfuscated markers
                    String bossName = "§4§k||§r §c§l" + boss.m_7770_().getString() + " §4§k||§r";
                    NewEnemyPacket packet = new NewEnemyPacket(typeId, bossName, hp, dmg, arm, spd);
                    for (UUID pUuid : GameManager.getArenaPlayers(arenaName)) {
                        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(pUuid);
                        if (sp != null) {
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), packet);
                        }
                    }
                }
            }
        }
        
        /**
         * Keeps a villager only when it resolves, is not m_213877_, passes m_6084_, is a Villager
         * and stands inside the map box; every other entry is dropped. A villager that left the
         * box is lost without lightning, while a Villager found failing m_6084_ gets a lightning
         * bolt with m_20874_(true).
         */
        private void checkVillagers(ServerLevel level) {
            AABB bounds = new AABB(mc.pos1, mc.pos2);
            Iterator<UUID> it = villagers.iterator();
            while (it.hasNext()) {
                UUID id = it.next();
                Entity e = level.m_8791_(id);
                
                boolean keep = e != null && !e.m_213877_() && (!(e instanceof LivingEntity) || ((LivingEntity)e).m_6084_());
                
                if (keep && e instanceof Villager && bounds.m_82390_(e.m_20182_())) {
                    continue;
                }
                
                if (e instanceof Villager villager && !e.m_6084_()) {
                    LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
                    if (lightning != null) {
                        lightning.m_20874_(true);
                        lightning.m_6034_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_());
                        level.m_7967_(lightning);
                    }
                }
                it.remove();
            }
        }
        /**
         * Prunes enemies that no longer resolve or fail m_6084_, then reports whether none remain.
         */
        private boolean isWaveCleared(ServerLevel level) {
            waveEnemies.removeIf(uuid -> {
                Entity e = level.m_8791_(uuid);
                return e == null || !e.m_6084_();
            });
            return waveEnemies.isEmpty();
        }
        
        /**
         * Sets gameOver first so the next tick returns false, announces with a win or lose prefix,
         * and on a win adds one win to both arena and global stats of each resolvable arena
         * player. Stats are saved, leaderboards refreshed and the arena stopped with WON or LOST.
         */
        private void endGame(Component reason, boolean won) {
            gameOver = true;
            String prefix = won ? "combat_zone.vd.game_over.win_prefix" : "combat_zone.vd.game_over.lose_prefix";
            GameManager.broadcast(arenaName,
                Component.m_237110_(prefix, reason));
            
            if (won) {
                StatsData.ArenaStats aStats = CombatZoneMod.stats.getArenaStats(arenaName);
                for (UUID id : GameManager.getArenaPlayers(arenaName)) {
                    ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                    if (p != null) {
                        StatsData.PlayerStats ps = aStats.playerStats.computeIfAbsent(id.toString(), k -> new StatsData.PlayerStats());
                        ps.wins++;
                        StatsData.PlayerStats globalPs = CombatZoneMod.stats.playerStats.computeIfAbsent(id.toString(), k -> new StatsData.PlayerStats());
                        globalPs.wins++;
                    }
                }
            }
            CombatZoneMod.stats.save();
            LeaderboardManager.updateAll();
            
            GameManager.stopArena(arenaName, won ? "WON" : "LOST");
        }
        
        private void endGame(Component reason) {
            endGame(reason, false);
        }

        
        /**
         * Runs at construction and from stop: removes arena mobs, items and orbs through
         * cleanupArena, removes the health modifier and restores full health for resolvable
         * players, and empties the per-game collections. Upgrade levels, shared points and
         * seenEnemies are not reset here.
         */
        public void cleanup() {
            ServerLevel level = GameManager.getArenaLevel(arenaName);
            // Falls back to the server's m_129783_ level when no arena level is registered.
            if (level == null) level = ServerLifecycleHooks.getCurrentServer().m_129783_();
            VillageDefenseManager.cleanupArena(arenaName, level);
            for (UUID id : GameManager.getArenaPlayers(arenaName)) {
                ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
                if (p != null) {
                    AttributeInstance attr = p.m_21051_(Attributes.f_22276_);
                    if (attr != null) attr.m_22120_(UUID.fromString("11111111-2222-3333-4444-555555555555"));
                    p.m_21153_(p.m_21233_());
                    GameManager.syncPlayerHealth(p);
                }
            }
            zombieKills.clear();
            villagers.clear();
            waveEnemies.clear();
            deadPlayers.clear();
            selectedKits.clear();
            bossUUID = null;
            bossSpawned = false;
            bossWave = false;
            doublePointsTicks.clear();
            oneHitTicks.clear();
            speedPowerupTicks.clear();
            poisonPowerupTicks.clear();
            berserkerTicks.clear();
            berserkerKills.clear();
            combatDamageCooldownTicks.clear();
        }
    }

    /**
     * Looks the map up only by the arena's mapName, unlike start, and logs and returns when arena,
     * map or corners are absent.
     */
    public static void cleanupArena(String arenaName, ServerLevel level) {
        System.out.println("[CombatZone] Starting cleanup for arena: " + arenaName + " in level: " + level.m_46472_().m_135782_());
        GameData.ArenaData ad = CombatZoneMod.data.arenas.get(arenaName);
        if (ad == null) {
            System.out.println("[CombatZone] Cleanup failed: ArenaData for " + arenaName + " is null.");
            return;
        }
        GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
        if (mc == null) {
            System.out.println("[CombatZone] Cleanup failed: MapConfig for " + ad.mapName + " is null.");
            return;
        }
        if (mc.pos1 == null || mc.pos2 == null) {
            System.out.println("[CombatZone] Cleanup failed: Map positions are null for " + ad.mapName);
            return;
        }
        
        // Within the map box grown by 20 in every direction, it removes villagers, monsters, iron
        // golems, registered enemy types and guards among mobs, then every item entity and
        // experience orb, then every entity of one extra type id.
        AABB bounds = new AABB(mc.pos1, mc.pos2).m_82400_(20.0);
        int counts = 0;
        for (Entity e : level.m_45976_(Mob.class, bounds)) {
            
            ResourceLocation typeLoc = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            String typeStr = typeLoc != null ? typeLoc.toString() : "";
            // Any Monster in the grown box is removed, whether or not this game spawned it;
            // players are not Mob instances and are untouched.
            if (e instanceof Villager || e instanceof Monster || e instanceof IronGolem || mc.registeredEnemies.contains(typeStr) || e.getPersistentData().m_128471_("VD_Guard")) {
                e.m_146870_();
            }
        }
        for (Entity e : level.m_45976_(ItemEntity.class, bounds)) {
            e.m_146870_();
        }
        for (Entity e : level.m_45976_(ExperienceOrb.class, bounds)) {
            e.m_146870_();
        }
        
        // counts tallies only this last group, so the logged number does not include the mobs,
        // items and orbs removed above.
        for (Entity e : level.m_45976_(Entity.class, bounds)) {
             ResourceLocation typeLoc = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
             String typeStr = typeLoc != null ? typeLoc.toString() : "";
             if ("superbwarfare:claymore_mine".equals(typeStr)) {
                 e.m_146870_();
                 counts++;
             }
        }
        System.out.println("[CombatZone] Cleanup finished for " + arenaName + ". Entities removed: " + counts);
    }

    /**
     * Removes a dying tracked villager from the first game that tracks it, spawns a lightning bolt
     * with m_20874_(true) at its position, and ends that game as lost when no villagers remain;
     * untracked villagers are ignored.
     */
    @SubscribeEvent
    public static void onVillagerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Villager villager) {
            for (VDGameInstance game : activeGames.values()) {
                if (!game.villagers.contains(villager.m_20148_())) continue;
                game.villagers.remove(villager.m_20148_());
                ServerLevel level = (ServerLevel) villager.m_9236_();
                LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
                if (lightning != null) {
                    lightning.m_20874_(true);
                    lightning.m_6034_(villager.m_20185_(), villager.m_20186_(), villager.m_20189_());
                    level.m_7967_(lightning);
                }
                if (game.villagers.isEmpty()) game.endGame(Component.m_237115_("combat_zone.vd.game_over.villagers_dead"));
                break;
            }
        }
    }
    
    /**
     * The armor upgrade scales damage to tracked villagers: level 1 keeps 97%, level 2 95%, level
     * 3 92%, so a 10-damage hit becomes 9.2 at level 3.
     */
    @SubscribeEvent
    public static void onVillagerHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Villager villager) {
            for (VDGameInstance game : activeGames.values()) {
                if (!game.villagers.contains(villager.m_20148_()) || game.armorLvl <= 0) continue;
                float reduction = game.armorLvl == 1 ? 0.97f : (game.armorLvl == 2 ? 0.95f : 0.92f);
                event.setAmount(event.getAmount() * reduction);
                break;
            }
        }
    }

    /**
     * Runs for every hurt event on the server: cancels friendly fire, starts the no-heal cooldown
     * for players hurt by non-friendly entities, cancels enemy-on-enemy damage inside a running
     * arena's box and raises ONE_HIT players' hits.
     */
    @SubscribeEvent
    public static void onCombatHurt(LivingHurtEvent event) {
        Entity attackerRaw = event.getSource().m_7639_();
        Entity victim = event.getEntity();
        
        if (attackerRaw == null || attackerRaw == victim) return;

        // Friendly means a Player, a Villager or anything tagged VD_Guard.
        boolean attackerIsFriendly = attackerRaw instanceof Player || attackerRaw instanceof Villager || attackerRaw.getPersistentData().m_128471_("VD_Guard");
        boolean victimIsFriendly = victim instanceof Player || victim instanceof Villager || victim.getPersistentData().m_128471_("VD_Guard");

        
        // Between two friendlies: when a player is involved, damage is cancelled only if that
        // player's arena has VILLAGE_DEFENSE mode, running game or not; with no player arena it is
        // cancelled only when a guard is involved, so villager-on-villager hits pass.
        if (attackerIsFriendly && victimIsFriendly) {
            String arenaName = null;
            if (attackerRaw instanceof Player) arenaName = GameManager.getPlayerArena(attackerRaw.m_20148_());
            else if (victim instanceof Player) arenaName = GameManager.getPlayerArena(victim.m_20148_());
            
            if (arenaName != null) {
                GameData.ArenaData ad = CombatZoneMod.data.arenas.get(arenaName);
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    event.setCanceled(true);
                }
            } else if (attackerRaw.getPersistentData().m_128471_("VD_Guard") || victim.getPersistentData().m_128471_("VD_Guard")) {
                 event.setCanceled(true);
            }
            return;
        }

        
        String arenaAtkp = null;
        // A player hurt by a non-friendly entity (friendly cases have already returned) gets a
        // 100-tick cooldown in their arena's game, during which onLivingHeal cancels their
        // healing.
        if (attackerRaw instanceof Player pa) {
            arenaAtkp = GameManager.getPlayerArena(pa.m_20148_());
        } else if (victim instanceof Player pv) {
            arenaAtkp = GameManager.getPlayerArena(pv.m_20148_());
            if (arenaAtkp != null) {
                VDGameInstance g = activeGames.get(arenaAtkp);
                if (g != null) g.combatDamageCooldownTicks.put(pv.m_20148_(), 100);
            }
        }

        boolean inVDArena = false;
        String vdArenaName = null;
        // The first running game whose map box contains the victim decides; there, damage is
        // cancelled when both sides are registered enemy types or both carry VD_Enemy.
        for (VDGameInstance game : activeGames.values()) {
            GameData.ArenaData ad = CombatZoneMod.data.arenas.get(game.arenaName);
            if (ad == null) continue;
            GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
            if (mc == null) continue;
            AABB bounds = new AABB(mc.pos1, mc.pos2);
            if (bounds.m_82390_(victim.m_20182_())) {
                inVDArena = true; vdArenaName = game.arenaName;
                String atkType = ForgeRegistries.ENTITY_TYPES.getKey(attackerRaw.m_6095_()).toString();
                String vicType = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString();
                boolean isBothEnemies = mc.registeredEnemies.contains(atkType) && mc.registeredEnemies.contains(vicType);
                if (isBothEnemies || attackerRaw.getPersistentData().m_128471_("VD_Enemy") && victim.getPersistentData().m_128471_("VD_Enemy")) {
                    event.setCanceled(true); return;
                }
                break;
            }
        }

        // Inside an arena box, a registered enemy type counts as an enemy even without the
        // VD_Enemy tag.
        boolean victimIsEnemy = victim.getPersistentData().m_128471_("VD_Enemy");
        if (inVDArena) {
            GameData.ArenaData vdArenaData = CombatZoneMod.data.arenas.get(vdArenaName);
            if (vdArenaData != null) {
                GameData.MapConfig vdMap = CombatZoneMod.data.maps.get(vdArenaData.mapName);
                if (vdMap != null && vdMap.registeredEnemies.contains(ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_()).toString())) {
                    victimIsEnemy = true;
                }
            }
        }

        // The 9999 damage needs only the hitting player's own arena game to have ONE_HIT running;
        // victims tagged VD_Boss take normal damage.
        if (attackerRaw instanceof Player p && victimIsEnemy) {
            String playerArena = GameManager.getPlayerArena(p.m_20148_());
            if (playerArena != null) {
                VDGameInstance vdGame = activeGames.get(playerArena);
                if (vdGame != null) {
                    if (vdGame.oneHitTicks.getOrDefault(p.m_20148_(), 0) > 0 && !victim.getPersistentData().m_128471_("VD_Boss")) {
                        
                        event.setAmount(9999.0f);
                    }
                }
            }
        }
    }
    
    /**
     * Cancels any heal for a player in a running game while a poison timer or the f_19614_ effect,
     * the berserker timer or the combat cooldown is active.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            String arena = GameManager.getPlayerArena(player.m_20148_());
            if (arena != null) {
                VDGameInstance game = activeGames.get(arena);
                if (game != null) {
                    
                    if (game.poisonPowerupTicks.getOrDefault(player.m_20148_(), 0) > 0 || player.m_21023_(MobEffects.f_19614_)) {
                        event.setCanceled(true);
                        return;
                    }
                    
                    
                    if (game.berserkerTicks.getOrDefault(player.m_20148_(), 0) > 0) {
                        event.setCanceled(true);
                        return;
                    }
                    
                    
                    if (game.combatDamageCooldownTicks.getOrDefault(player.m_20148_(), 0) > 0) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Blocks a target change when both entities carry VD_Enemy, when the seeker stands in a
     * running arena's box and both are registered enemy types, or when a guard would target a
     * player, villager or another guard; clearing a target to null is never blocked.
     */
    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        Entity entity = event.getEntity();
        Entity newTarget = event.getNewTarget();
        if (newTarget == null) return;
        
        boolean entityIsEnemy = entity.getPersistentData().m_128471_("VD_Enemy");
        boolean targetIsEnemy = newTarget.getPersistentData().m_128471_("VD_Enemy");
        
        if (entityIsEnemy && targetIsEnemy) {
            event.setCanceled(true);
            return;
        }
        
        for (VDGameInstance game : activeGames.values()) {
            GameData.ArenaData ad = CombatZoneMod.data.arenas.get(game.arenaName);
            if (ad == null) continue;
            GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
            if (mc == null) continue;
            AABB bounds = new AABB(mc.pos1, mc.pos2);
            
            if (bounds.m_82390_(entity.m_20182_())) {
                 String entType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
                 String tgtType = ForgeRegistries.ENTITY_TYPES.getKey(newTarget.m_6095_()).toString();
                 if (mc.registeredEnemies.contains(entType) && mc.registeredEnemies.contains(tgtType)) {
                     event.setCanceled(true);
                     return;
                 }
            }
        }
        
        if (entity.getPersistentData().m_128471_("VD_Guard") && (newTarget instanceof Player || newTarget instanceof Villager || newTarget.getPersistentData().m_128471_("VD_Guard"))) {
            event.setCanceled(true);
            return;
        }
    }

    /**
     * A barricade is recognised by the placed block and the VD_Barricade tag on the stack from
     * m_21205_; it gets 600 ticks in the first running game that lists the placer, and untagged
     * blocks of the same kind are not timed.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            if (event.getPlacedBlock().m_60713_(Blocks.f_50183_)) {
                ItemStack hand = p.m_21205_();
                if (hand.m_41782_() && hand.m_41783_().m_128471_("VD_Barricade")) {
                    for (VDGameInstance game : activeGames.values()) {
                        boolean playing = false;
                        for (UUID uid : GameManager.getArenaPlayers(game.arenaName)) {
                            if (uid.equals(p.m_20148_())) { playing = true; break; }
                        }
                        if (playing) {
                            game.barricadeLifetimes.put(event.getPos(), 600); 
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the smallest m_20280_ to a live villager in the mob's bounding box grown by range,
     * or -1 when there is none, which callers read as no villager nearby; the box is a cube, so
     * corner villagers slightly beyond range still count.
     */
    private static double getNearestVillagerDistSqr(Mob mob, double range) {
        AABB box = mob.m_20191_().m_82400_(range);
        List<Villager> villagers =
                mob.m_9236_().m_45976_(Villager.class, box);
        double best = -1;
        for (Villager v : villagers) {
            if (!v.m_6084_()) continue;
            double d = mob.m_20280_(v);
            if (best < 0 || d < best) best = d;
        }
        return best;
    }

    /**
     * An item tagged VD_PowerUp is never picked up normally: the event is cancelled for everyone.
     * A player in a running game applies the effect, gets a sound and messages, and the item
     * entity is removed; anyone else leaves it lying.
     */
    @SubscribeEvent
    public static void onPowerupPickup(EntityItemPickupEvent event) {
        if (event.getItem() == null || event.getItem().m_32055_() == null) return;
        ItemStack stack = event.getItem().m_32055_();
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("VD_PowerUp")) return;
        
        if (event.getEntity() instanceof ServerPlayer p) {
            String arenaName = GameManager.getPlayerArena(p.m_20148_());
            if (arenaName != null) {
                VDGameInstance game = activeGames.get(arenaName);
                if (game != null) {
                    String type = stack.m_41783_().m_128461_("VD_PowerUp");
                    game.applyPowerup(p, type);

                    p.m_9236_().m_6263_((Player) null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.9f, 1.4f);

                    Component powerupName = Component.m_237115_("combat_zone.vd.powerup." + type.toLowerCase());
                    p.m_5661_(Component.m_237110_("combat_zone.vd.powerup.collected_actionbar", powerupName), true);
                    GameManager.broadcast(arenaName, Component.m_237110_("combat_zone.vd.powerup.collected_chat",
                        p.m_7755_().getString(), powerupName));

                    event.getItem().m_146870_();
                }
            }
        }
        event.setCanceled(true);
    }

    
    /**
     * Decides enemy status in order: null, players, villagers and guards never count; VD_Enemy or
     * VD_Boss tags do; then tracked wave UUIDs; then, in an arena's level and inside its box,
     * registered types and any other Mob.
     */
    public static boolean isVDEnemy(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof Player || entity instanceof Villager) return false;
        if (entity.getPersistentData().m_128471_("VD_Guard")) return false;
        if (entity.getPersistentData().m_128471_("VD_Enemy") || entity.getPersistentData().m_128471_("VD_Boss")) return true;

        for (VDGameInstance game : activeGames.values()) {
            if (game.waveEnemies.contains(entity.m_20148_())) return true;
            ServerLevel arenaLevel = GameManager.getArenaLevel(game.arenaName);
            if (arenaLevel != null && entity.m_9236_() == arenaLevel) {
                GameData.ArenaData ad = CombatZoneMod.data.arenas.get(game.arenaName);
                if (ad == null) continue;
                GameData.MapConfig mc = CombatZoneMod.data.maps.get(ad.mapName);
                if (mc == null || mc.pos1 == null || mc.pos2 == null) continue;

                AABB bounds = new AABB(mc.pos1, mc.pos2);
                
                if (bounds.m_82390_(entity.m_20182_())) {
                    ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                    if (key != null && mc.registeredEnemies != null && mc.registeredEnemies.contains(key.toString())) return true;
                    
                    // Any Mob inside a running arena's box counts, so untagged mobs there also
                    // lose drops and experience.
                    if (entity instanceof Mob) return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps only VD_PowerUp items in an enemy's drop list and cancels the event when nothing is
     * left.
     */
    @SubscribeEvent
    public static void onEnemyDrops(LivingDropsEvent event) {
        if (!isVDEnemy(event.getEntity())) return;
        event.getDrops().removeIf(itemEntity -> {
            ItemStack stack = itemEntity.m_32055_();
            if (stack.m_41782_() && stack.m_41783_().m_128441_("VD_PowerUp")) return false;
            return true;
        });
        if (event.getDrops().isEmpty()) event.setCanceled(true);
    }

    /**
     * Enemies, and players assigned to any arena, drop no experience.
     */
    @SubscribeEvent
    public static void onVDExperienceDrop(LivingExperienceDropEvent event) {
        if (isVDEnemy(event.getEntity()) || event.getEntity() instanceof ServerPlayer p && GameManager.getPlayerArena(p.m_20148_()) != null) {
            event.setDroppedExperience(0);
            event.setCanceled(true);
        }
    }

    /**
     * Breaks, one at a time, solid blocks in the eight positions around the boss from feet level
     * up to two above, 60 ticks per block; it sets no flags, so it runs alongside movement and
     * attack goals.
     */
    private static class VDBossBreakWallGoal extends Goal {
        private final Mob mob;
        private int breakTimer = 0;
        private BlockPos targetBlock = null;

        public VDBossBreakWallGoal(Mob mob) {
            this.mob = mob;
        }

        /**
         * Rescans on every check and starts whenever a qualifying block is adjacent.
         */
        @Override
        public boolean m_8036_() {
            targetBlock = findWallBlock();
            return targetBlock != null;
        }

        @Override
        public boolean m_8045_() {
            if (targetBlock == null) return false;
            BlockState bs = mob.m_9236_().m_8055_(targetBlock);
            return bs.m_60804_(mob.m_9236_(), targetBlock) && isWallBlock(targetBlock);
        }

        @Override
        public void m_8056_() {
            breakTimer = 0;
        }

        /**
         * When the target block turns into air mid-break the timer restarts on the next block;
         * otherwise crack progress breakTimer / 6 climbs from 0 to 9 and at 60 ticks the block is
         * broken without drops.
         */
        @Override
        public void m_8037_() {
            if (targetBlock != null) {
                BlockState bs = mob.m_9236_().m_8055_(targetBlock);
                if (bs.m_60795_()) {
                    breakTimer = 0;
                    targetBlock = findWallBlock();
                    return;
                }

                // Animation for boss breaking
                mob.m_9236_().m_6801_(mob.m_19879_(), targetBlock, breakTimer / 6);
                breakTimer++;

                if (breakTimer >= 60) {
                    mob.m_9236_().m_46961_(targetBlock, false);
                    breakTimer = 0;
                    targetBlock = findWallBlock();
                }
            }
        }

        /**
         * Scans layer by layer from dy 0 upward, skipping the boss's own column, and returns the
         * first match, so lower blocks are broken first; null ends the goal.
         */
        private BlockPos findWallBlock() {
            // Check the surrounding blocks from feet level up to two blocks above
            for (int dy = 0; dy <= 2; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) continue;
                        BlockPos pos = mob.m_20183_().m_7918_(dx, dy, dz);
                        if (isWallBlock(pos)) return pos;
                    }
                }
            }
            return null;
        }

        private boolean isWallBlock(BlockPos pos) {
            if (mob.m_9236_() == null) return false;
            BlockState bs = mob.m_9236_().m_8055_(pos);
            if (bs.m_60795_()) return false;
            // Don't break bedrock
            if (bs.m_60713_(Blocks.f_50752_)) return false;
            if (pos.m_123342_() <= mob.m_20183_().m_123342_() - 1) return false; // Avoid breaking floor
            return bs.m_60804_(mob.m_9236_(), pos);
        }
    }

    /**
     * Lets an enemy walk to and break a door standing between it and its target: it scans at most
     * once every 10 ticks, moves to the door, and after 60 ticks near it breaks both halves. MOVE
     * and LOOK flags pause other goals that use them while it runs.
     */
    private static class VDBreakDoorGoal extends Goal {
        private final Mob mob;
        private final GameData.MapConfig mc;
        private BlockPos doorPos = null;
        private int breakProgress = 0;
        private int moveTicks = 0;
        /**
         * Starting at -100 lets the first check scan immediately.
         */
        private int lastScanTick = -100;
        private static final int BREAK_TICKS = 60;

        public VDBreakDoorGoal(Mob mob, GameData.MapConfig mc) {
            this.mob = mob;
            this.mc = mc;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            
            // Throttle scanning to save performance
            if (mob.f_19797_ - lastScanTick < 10) return false;
            lastScanTick = mob.f_19797_;

            BlockPos pos = findDoor(target);
            if (pos != null) {
                doorPos = pos;
                return true;
            }
            return false;
        }

        /**
         * Continues while the target lives, the block is still a door with f_52727_ unset inside
         * the map, and moveTicks is at most 100. moveTicks also counts breaking ticks, so a door
         * needing 60 must be reached within about 40 ticks.
         */
        @Override
        public boolean m_8045_() {
            if (doorPos == null) return false;
            LivingEntity target = mob.m_5448_();
            if (target == null || !target.m_6084_()) return false;
            BlockState state = mob.m_9236_().m_8055_(doorPos);
            if (!(state.m_60734_() instanceof DoorBlock)) return false;
            if (state.m_61143_(DoorBlock.f_52727_)) return false;
            if (!isInsideMap(doorPos)) return false;
            
            // Give up if stuck at a door for too long
            if (moveTicks > 100) return false; 
            return true;
        }

        @Override
        public void m_8056_() {
            breakProgress = 0;
            moveTicks = 0;
            if (doorPos != null) mob.m_21573_().m_26519_(doorPos.m_123341_() + 0.5, doorPos.m_123342_(), doorPos.m_123343_() + 0.5, 1.25);
        }

        /**
         * Sends progress -1 for the door and resets all state, so a later start begins breaking
         * from zero.
         */
        @Override
        public void m_8041_() {
            if (doorPos != null) mob.m_9236_().m_6801_(mob.m_19879_(), doorPos, -1);
            doorPos = null;
            breakProgress = 0;
            moveTicks = 0;
        }

        @Override
        public void m_8037_() {
            if (doorPos == null) return;
            moveTicks++;

            BlockState state = mob.m_9236_().m_8055_(doorPos);
            // Stops work when the door is gone or its f_52727_ is set; canContinueToUse then sees
            // a null doorPos and ends the goal.
            if (!(state.m_60734_() instanceof DoorBlock) || state.m_61143_(DoorBlock.f_52727_)) {
                if (doorPos != null) {
                    mob.m_9236_().m_6801_(mob.m_19879_(), doorPos, -1);
                    doorPos = null;
                }
                breakProgress = 0;
                return;
            }

            double distSq = mob.m_20275_(doorPos.m_123341_() + 0.5, doorPos.m_123342_(), doorPos.m_123343_() + 0.5);
            
            // Re-path if we are too far from the door or haven't moved to it yet
            if (distSq > 4.5) { // ~2.1 blocks
                // Navigation is re-issued every 15 ticks and any break progress resets while out
                // of range, so the enemy must stay near the door for all 60 breaking ticks.
                if (moveTicks % 15 == 0) {
                    mob.m_21573_().m_26519_(doorPos.m_123341_() + 0.5, doorPos.m_123342_(), doorPos.m_123343_() + 0.5, 1.25);
                }
                if (breakProgress > 0) {
                    mob.m_9236_().m_6801_(mob.m_19879_(), doorPos, -1);
                    breakProgress = 0;
                }
                return;
            }

            // When very close, stop navigation and look at it
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_24946_(doorPos.m_123341_() + 0.5, doorPos.m_123342_() + 0.5, doorPos.m_123343_() + 0.5);

            breakProgress++;
            // Progress maps 60 ticks onto 0 to 10: 30 ticks gives 5, 59 gives 9, and at 60 the
            // door breaks.
            int progress = (int)((breakProgress / (float)BREAK_TICKS) * 10.0F);
            mob.m_9236_().m_6801_(mob.m_19879_(), doorPos, progress);

            // Level event 1019 is sent at 20, 40 and 60 ticks of progress.
            if (breakProgress % 20 == 0) {
                mob.m_9236_().m_5898_(null, 1019, doorPos, 0);
            }

            if (breakProgress >= BREAK_TICKS) {
                BlockState doorState = mob.m_9236_().m_8055_(doorPos);
                if (doorState.m_60734_() instanceof DoorBlock) {
                    DoubleBlockHalf half = doorState.m_61143_(DoorBlock.f_52730_);
                    // The other half sits above a LOWER half and below an UPPER one; findDoor
                    // normally hands over the lower half through normalizeDoorPos.
                    BlockPos otherHalf = half == DoubleBlockHalf.LOWER ? doorPos.m_7494_() : doorPos.m_7495_();
                    
                    // Break both blocks to be safe
                    mob.m_9236_().m_46961_(doorPos, false);
                    if (mob.m_9236_().m_8055_(otherHalf).m_60734_() instanceof DoorBlock) {
                        mob.m_9236_().m_46961_(otherHalf, false);
                    }
                    mob.m_9236_().m_5898_(null, 1021, doorPos, 0);
                }
                doorPos = null;
                breakProgress = 0;
            }
        }

        /**
         * A null config, absent corners or both corners at the origin mean no bounds and allow
         * every position; otherwise it is an inclusive per-axis check on block coordinates.
         */
        private boolean isInsideMap(BlockPos pos) {
            if (mc == null) return true;
            if (mc.pos1 == null || mc.pos2 == null) return true;
            if (mc.pos1.equals(BlockPos.f_121853_) && mc.pos2.equals(BlockPos.f_121853_)) return true;
            
            int minX = Math.min(mc.pos1.m_123341_(), mc.pos2.m_123341_());
            int maxX = Math.max(mc.pos1.m_123341_(), mc.pos2.m_123341_());
            int minY = Math.min(mc.pos1.m_123342_(), mc.pos2.m_123342_());
            int maxY = Math.max(mc.pos1.m_123342_(), mc.pos2.m_123342_());
            int minZ = Math.min(mc.pos1.m_123343_(), mc.pos2.m_123343_());
            int maxZ = Math.max(mc.pos1.m_123343_(), mc.pos2.m_123343_());
            
            return pos.m_123341_() >= minX && pos.m_123341_() <= maxX &&
                   pos.m_123342_() >= minY && pos.m_123342_() <= maxY &&
                   pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
        }

        /**
         * Indoors when the target's position fails m_45527_, or when the MOTION_BLOCKING height of
         * its column is more than one above its y; a target at y 64 under a height of 70 is
         * indoors.
         */
        private boolean isTargetIndoors(LivingEntity target) {
            var tPos = target.m_20183_();
            if (!mob.m_9236_().m_45527_(tPos)) return true;
            int height = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, tPos.m_123341_(), tPos.m_123343_());
            // If the top block is more than one above the target, they are indoors
            return height > tPos.m_123342_() + 1;
        }

        /**
         * Returns null when the target is outdoors and visible. Otherwise the nearby scan wins;
         * the wider search runs only when the target is indoors and unseen and the mob has
         * f_19862_ set or is within squared distance 100.
         */
        private BlockPos findDoor(LivingEntity target) {
            var mobPos = mob.m_20183_();
            var targetPos = target.m_20183_();
            double distMobTarget = mob.m_20280_(target);
            
            boolean hasLineOfSight = mob.m_21574_().m_148306_(target);
            boolean targetIndoors = isTargetIndoors(target);

            // Target is outdoors and visible: no door needs to be broken
            if (!targetIndoors && hasLineOfSight) {
                return null;
            }

            // 1. Check IMMEDIATE surroundings (highest priority)
            BlockPos bestImmediate = null;
            double bestDistToTarget = Double.MAX_VALUE;
            
            // Nearby scan covers x and z ±2 and y −1 to +2, keeping the door closest to the target
            // among those whose squared distance to it is at most mob-to-target plus 2; a mob 8
            // blocks away (64) accepts doors within 66.
            for (var checkPos : BlockPos.m_121940_(mobPos.m_7918_(-2, -1, -2), mobPos.m_7918_(2, 2, 2))) {
                if (!isInsideMap(checkPos)) continue;

                BlockState state = mob.m_9236_().m_8055_(checkPos);
                if (state.m_60734_() instanceof DoorBlock && !state.m_61143_(DoorBlock.f_52727_)) {
                    var norm = normalizeDoorPos(checkPos, state);
                    double distDoorTarget = norm.m_123331_(targetPos);
                    
                    if (distDoorTarget <= distMobTarget + 2.0) {
                        if (distDoorTarget < bestDistToTarget) {
                            if (!targetIndoors && hasLineOfSight && distDoorTarget >= 16.0) {
                                continue;
                            }
                            bestDistToTarget = distDoorTarget;
                            bestImmediate = norm;
                        }
                    }
                }
            }
            if (bestImmediate != null) return bestImmediate;

            // --- Outdoor Mode ---
            // Search for doors to break through if target is indoors and the zombie lost sight of them
            if (targetIndoors && !hasLineOfSight && (mob.f_19862_ || distMobTarget < 100.0)) {
                // 2. Prefer doors that are closest to the zombie but also good for the target
                BlockPos bestDoor = null;
                double bestScore = Double.MAX_VALUE;
                int radius = 6; 

                // Wider scan covers x and z ±6 and y −2 to +3, keeping the door with the lowest
                // sum of squared distances to mob and target.
                for (var checkPos : BlockPos.m_121940_(mobPos.m_7918_(-radius, -2, -radius), mobPos.m_7918_(radius, 3, radius))) {
                    if (!isInsideMap(checkPos)) continue;
                    
                    BlockState state = mob.m_9236_().m_8055_(checkPos);
                    if (state.m_60734_() instanceof DoorBlock && !state.m_61143_(DoorBlock.f_52727_)) {
                        var norm = normalizeDoorPos(checkPos, state);
                        double distMob = norm.m_123331_(mobPos);
                        double distDoorTarget = norm.m_123331_(targetPos);
                        
                        // A candidate must be within squared distance 100 of the target and no
                        // farther from it than the mob's squared distance plus 1.
                        if (distDoorTarget <= 100.0 && distDoorTarget <= distMobTarget + 1.0) {
                            double score = distMob + distDoorTarget;
                            if (score < bestScore) {
                                bestScore = score;
                                bestDoor = norm;
                            }
                        }
                    }
                }
                if (bestDoor != null) return bestDoor;
            }
            return null;
        }

        /**
         * Maps either half to the lower half's position, so both halves of one door compare as the
         * same candidate.
         */
        private BlockPos normalizeDoorPos(BlockPos pos, BlockState state) {
            if (state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
                return pos.m_7495_().m_7949_();
            }
            return pos.m_7949_();
        }
    }

    /**
     * Retaliation that starts only when the last entity to hurt the mob is a player, a guard, any
     * iron golem or a wither skeleton, and is closer than the nearest live villager within
     * villagerRange; with no villager in range any of these qualifies.
     */
    private static class VDPlayerHurtTargetGoal extends HurtByTargetGoal {
        private final PathfinderMob mob;
        private final double villagerRange;

        public VDPlayerHurtTargetGoal(PathfinderMob mob, double villagerRange) {
            super(mob);
            this.mob = mob;
            this.villagerRange = villagerRange;
        }

        @Override
        public boolean m_8036_() {
            if (!super.m_8036_()) return false;
            
            var attacker = mob.m_21188_();
            
            // Only retaliate against players, guards and wither skeletons that are closer than the nearest villager
            boolean isGuard = attacker != null && (attacker.getPersistentData().m_128471_("VD_Guard") || attacker instanceof IronGolem);
            if (!(attacker instanceof Player) && !isGuard && !(attacker instanceof WitherSkeleton)) return false;

            // Both values are squared: a hitter at 5 blocks (25) against a villager at 4 (16) is
            // ignored, while against a villager at 6 (36) it is targeted.
            double attackerDist = mob.m_20280_(attacker);
            double villagerDist = getNearestVillagerDistSqr(mob, villagerRange);

            if (villagerDist >= 0 && attackerDist >= villagerDist) return false;
            return true;
        }

        /**
         * A player or guard target is kept until its squared distance exceeds 1.5 times the
         * nearest villager's; a villager at 4 blocks (16) drops targets beyond squared 24, about
         * 4.9 blocks. Other targets are kept as long as the base goal allows.
         */
        @Override
        public boolean m_8045_() {
            if (!super.m_8045_()) return false;
            var target = mob.m_5448_();
            boolean isGuard = target != null && (target.getPersistentData().m_128471_("VD_Guard") || target instanceof IronGolem);
            
            if (target instanceof Player || isGuard) {
                double targetDist = mob.m_20280_(target);
                double villagerDist = getNearestVillagerDistSqr(mob, villagerRange);
                
                // Drop the target if it is more than 1.5x as far (squared) as the nearest villager
                if (villagerDist >= 0 && targetDist > villagerDist * 1.5) return false;
            }
            return true;
        }
    }

}
