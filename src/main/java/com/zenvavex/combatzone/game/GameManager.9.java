package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public class GameManager {
    /**
     * Captured once at class initialisation. A later reassignment of CombatZoneMod.data is not
     * seen here.
     */
    private static GameData data = CombatZoneMod.data;
    private static final Random random = new Random();
    
    private static Map<UUID, List<String>> playerGunGameBags = new ConcurrentHashMap<>();
    private static Map<UUID, String> playerLastGunGameWeapons = new ConcurrentHashMap<>();
    private static Map<String, Integer> armsRaceActivePoolIndex = new ConcurrentHashMap<>();
    
    private static Map<UUID, String> playerKits = new ConcurrentHashMap<>();

    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> spawnProtection;


    private static void giveLoadout(ServerPlayer p, GameData.ArenaData ad) {
        // Read before the inventory is cleared. It is null when the player is in no arena.
        String arena = currentArena.get(p.m_20148_());
        p.m_150109_().m_6211_();
        applyMapModeInventory(p, ad);

        // A Village Defense kit replaces the normal loadout. The map-mode inventory given above is
        // kept.
        if ("VILLAGE_DEFENSE".equals(ad.mode) && arena != null) {
            if (VillageDefenseManager.applyKitIfActive(arena, p)) {
                return;
            }
        }

        String kit = playerKits.get(p.m_20148_());
        if (kit != null) {
            if ("TDM".equals(ad.mode) || "DM".equals(ad.mode) || "DEATHMATCH".equals(ad.mode) || "KC".equals(ad.mode)) {
                StatsData.PlayerStats stats = CombatZoneMod.stats.playerStats.get(p.m_20148_().toString());
                Map<String, String> loadout = new HashMap<>();
                if (stats != null && stats.customKitLoadouts != null && stats.customKitLoadouts.containsKey(kit)) {
                    loadout = stats.customKitLoadouts.get(kit);
                }
                
                GameData.GlobalKit gKit = data.globalKits.get(kit);
                if (gKit != null) {
                    List<Integer> hotbarQueue = new ArrayList<>();
                    for (int j = 0; j < 9; j++) hotbarQueue.add(j);

                    for (Map.Entry<String, GameData.KitCategory> entry : gKit.categories.entrySet()) {
                        String catName = entry.getKey();
                        
                        boolean hasUpgrades = false;
                        for (GameData.KitItem it : entry.getValue().items) {
                            if (it.requiredKills > 0) { hasUpgrades = true; break; }
                        }

                        // Reset for each category, so each category claims at most one reserved
                        // hotbar slot. With three weapon categories, they take slots 0, 1 and 2,
                        // and further items are added to the inventory normally.
                        boolean inserted = false;

                        // Only categories containing upgrade items (requiredKills > 0) honour the
                        // player's saved choice. Others, or categories without a saved entry, hand
                        // out their base items.
                        if (hasUpgrades && loadout.containsKey(catName)) {
                            String equippedNbt = loadout.get(catName);
                            ItemStack stack = GameData.nbtToStack(equippedNbt);
                            // A saved choice that fails the m_41619_ check falls back to the first
                            // base item that passes, and then to any item in the category.
                            if (stack.m_41619_()) {
                                for (GameData.KitItem item : entry.getValue().items) {
                                    if (item.requiredKills > 0) continue;
                                    stack = GameData.nbtToStack(item.itemNbt);
                                    if (!stack.m_41619_()) break;
                                }
                                if (stack.m_41619_()) {
                                    for (GameData.KitItem item : entry.getValue().items) {
                                        stack = GameData.nbtToStack(item.itemNbt);
                                        if (!stack.m_41619_()) break;
                                    }
                                }
                            }
                            if (!stack.m_41619_()) {
                                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                    p.m_8061_(slot, stack);
                                    inserted = true;
                                } else if (!hotbarQueue.isEmpty()) {
                                    int slotIdx = hotbarQueue.remove(0);
                                    p.m_150109_().m_6836_(slotIdx, stack);
                                    inserted = true;
                                } else {
                                    p.m_150109_().m_36054_(stack);
                                }
                            }
                        } else {
                            for (GameData.KitItem item : entry.getValue().items) {
                                if (item.requiredKills <= 0) {
                                    ItemStack stack = GameData.nbtToStack(item.itemNbt);
                                    // This fallback can land on an upgrade item, since it scans
                                    // the whole category.
                                    if (stack.m_41619_()) {
                                        for (GameData.KitItem fallbackItem : entry.getValue().items) {
                                            stack = GameData.nbtToStack(fallbackItem.itemNbt);
                                            if (!stack.m_41619_()) break;
                                        }
                                    }
                                    if (!stack.m_41619_()) {
                                        EquipmentSlot slot = LivingEntity.m_147233_(stack);
                                        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                            p.m_8061_(slot, stack);
                                        } else if (!hotbarQueue.isEmpty() && !inserted) {
                                            int slotIdx = hotbarQueue.remove(0);
                                            p.m_150109_().m_6836_(slotIdx, stack);
                                            inserted = true;
                                        } else {
                                            p.m_150109_().m_36054_(stack);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                GameData.MapConfig mc = getMapConfig(ad);
                if (mc != null) {
                    List<String> items = mc.kits.get(kit);
                    if (items != null) {
                        for (String n : items) {
                            ItemStack stack = GameData.nbtToStack(n);
                            EquipmentSlot slot = LivingEntity.m_147233_(stack);
                            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                                p.m_8061_(slot, stack);
                            } else {
                                p.m_150109_().m_36054_(stack);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent callers for the same arena all see one cached choice instead
     * of each drawing their own.
     */
    public static synchronized int getOrSelectArmsRacePoolIndex(String arenaName, GameData.ArenaData ad) {
        if (arenaName == null || ad == null) return 0;
        Integer active = armsRaceActivePoolIndex.get(arenaName);
        if (active != null) return active;

        List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
        if (allPools == null || allPools.isEmpty()) return 0;
        // A single pool is cached as 0 without updating the last-used indices or saving.
        if (allPools.size() == 1) {
            armsRaceActivePoolIndex.put(arenaName, 0);
            return 0;
        }

        // With two or more pools, first prefer an index that is neither this arena's last pool nor
        // the global last pool. For example, with 3 pools, arena last 1 and global last 2, only
        // pool 0 qualifies.
        int lastIdx = ad.lastArmsRacePoolIndex;
        int lastGlobalIdx = data != null ? data.lastArmsRacePoolIndex : -1;
        List<Integer> candidates = new ArrayList<>();

        // Prefer a pool that differs from the arena's last used and the global last used index
        for (int i = 0; i < allPools.size(); i++) {
            if (i != lastIdx && i != lastGlobalIdx) candidates.add(i);
        }

        // If none found, relax constraint: only avoid the global last index, or the arena's if there is none
        if (candidates.isEmpty()) {
            for (int i = 0; i < allPools.size(); i++) {
                if (i != (lastGlobalIdx >= 0 ? lastGlobalIdx : lastIdx)) candidates.add(i);
            }
        }

        int chosenIndex;
        if (!candidates.isEmpty()) {
            chosenIndex = candidates.get(random.nextInt(candidates.size()));
        } else {
            // No candidate left; pick any
            chosenIndex = random.nextInt(allPools.size());
        }

        // The choice is cached per arena until removed from armsRaceActivePoolIndex. It is also
        // written back to the arena and global records and saved, so the next selection steers
        // away from it.
        armsRaceActivePoolIndex.put(arenaName, chosenIndex);
        ad.lastArmsRacePoolIndex = chosenIndex;
        if (data != null) {
            data.lastArmsRacePoolIndex = chosenIndex;
            data.save();
        }

        return chosenIndex;
    }

    public static void sendArmsRacePoolPacket(ServerPlayer player, String arenaName) {
        if (player == null || arenaName == null) return;
        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null || !"ARMS_RACE".equals(ad.mode)) return;

        List<List<String>> allPools = getAllArmsRaceWeaponPools(ad);
        if (allPools == null || allPools.isEmpty()) return;

        // Use the arena's active pool index, selecting one if none is active yet
        int chosenIndex = getOrSelectArmsRacePoolIndex(arenaName, ad);
        // Clamps an index cached against an earlier, longer pool list back into range before
        // indexing.
        if (chosenIndex < 0 || chosenIndex >= allPools.size()) chosenIndex = 0;
        List<String> chosenPool = allPools.get(chosenIndex);

        // Send to this player only
        PacketHandler.INSTANCE.send(
            net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
            new com.zenvavex.combatzone.network.ArmsRacePoolPacket(chosenPool, chosenIndex, allPools.size(), false)
        );
    }

    public static List<String> getArmsRaceWeapons(GameData.ArenaData ad) {
        if (ad == null) return Collections.emptyList();
        // Keyed by ad.name, while selection is keyed by the arena name passed in. An arena with no
        // cached choice reads pool 0.
        int idx = armsRaceActivePoolIndex.getOrDefault(ad.name, 0);
        return getArmsRaceWeapons(ad, idx);
    }

    /**
     * Sources are tried in order: global pools, then arena pools, then category pools, then the
     * arena gunPool, then the category gunPool. Each pool index is clamped to the last pool, so
     * index 3 with 2 pools reads pool 1. An empty pool at that index falls through to the next
     * source, not to another pool.
     */
    public static List<String> getArmsRaceWeapons(GameData.ArenaData ad, int poolIndex) {
        if (data.globalArmsRaceWeaponPools != null && !data.globalArmsRaceWeaponPools.isEmpty()) {
            int idx = Math.min(poolIndex, data.globalArmsRaceWeaponPools.size() - 1);
            List<String> pool = data.globalArmsRaceWeaponPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        if (ad == null) return Collections.emptyList();
        List<List<String>> adPools = ad.armsRaceWeaponPools;
        if (adPools != null && !adPools.isEmpty()) {
            int idx = Math.min(poolIndex, adPools.size() - 1);
            List<String> pool = adPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceWeaponPools != null && !cat.armsRaceWeaponPools.isEmpty()) {
            int idx = Math.min(poolIndex, cat.armsRaceWeaponPools.size() - 1);
            List<String> pool = cat.armsRaceWeaponPools.get(idx);
            if (pool != null && !pool.isEmpty()) return pool;
        }
        if (ad.gunPool != null && !ad.gunPool.isEmpty()) return ad.gunPool;
        if (cat != null && cat.gunPool != null && !cat.gunPool.isEmpty()) return cat.gunPool;

        return Collections.emptyList();
    }

    public static List<List<String>> getAllArmsRaceWeaponPools(GameData.ArenaData ad) {
        if (data.globalArmsRaceWeaponPools != null && !data.globalArmsRaceWeaponPools.isEmpty()) return data.globalArmsRaceWeaponPools;
        if (ad == null) return Collections.emptyList();
        if (ad.armsRaceWeaponPools != null && !ad.armsRaceWeaponPools.isEmpty()) return ad.armsRaceWeaponPools;
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceWeaponPools != null && !cat.armsRaceWeaponPools.isEmpty()) return cat.armsRaceWeaponPools;
        return Collections.emptyList();
    }

    public static List<String> getArmsRaceArmor(GameData.ArenaData ad) {
        if (data.globalArmsRaceArmor != null && !data.globalArmsRaceArmor.isEmpty()) return data.globalArmsRaceArmor;
        if (ad == null) return Collections.emptyList();
        if (ad.armsRaceArmor != null && !ad.armsRaceArmor.isEmpty()) return ad.armsRaceArmor;
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        if (cat != null && cat.armsRaceArmor != null && !cat.armsRaceArmor.isEmpty()) return cat.armsRaceArmor;
        if (ad.gunGameArmor != null && !ad.gunGameArmor.isEmpty()) return ad.gunGameArmor;
        if (cat != null && cat.gunGameArmor != null && !cat.gunGameArmor.isEmpty()) return cat.gunGameArmor;
        return Collections.emptyList();
    }

    private static void giveArmsRaceItem(ServerPlayer p, int level, GameData.ArenaData ad) {
        p.m_150109_().m_6211_();
        applyMapModeInventory(p, ad);
        
        List<String> armor = getArmsRaceArmor(ad);
            for (String n : armor) {
            ItemStack stack = GameData.nbtToStack(n);
            if (!stack.m_41619_()) {
                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                    p.m_8061_(slot, stack);
                } else {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                }
            }
        }

        // With no armor configured, armor pieces from slots 9 to 35 (for example, from the
        // map-mode inventory) are moved into empty equipment slots. Each piece is copied before
        // its source slot is cleared.
        if (armor.isEmpty()) {
            for (int j = 9; j < 36; j++) {
                ItemStack stack = p.m_150109_().m_8020_(j);
                if (!stack.m_41619_()) {
                    EquipmentSlot slot = LivingEntity.m_147233_(stack);
                    if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && p.m_6844_(slot).m_41619_()) {
                        p.m_8061_(slot, stack.m_41777_());
                        p.m_150109_().m_6836_(j, ItemStack.f_41583_);
                    }
                }
            }
        }

        
        List<String> weapons = getArmsRaceWeapons(ad);
        if (!weapons.isEmpty()) {
            // Level is clamped at both ends: level 5 with 3 weapons gives index 2, and a negative
            // level gives index 0.
            int idx = Math.min(Math.max(0, level), weapons.size() - 1);
            ItemStack stack = GameData.nbtToStack(weapons.get(idx));
            if (!stack.m_41619_()) {
                p.m_150109_().m_6836_(0, stack);
                p.m_150109_().f_35977_ = 0;
            }
        } else {
            p.m_213846_(Component.m_237115_("combat_zone.arms_race.no_weapons"));
        }
        
        p.f_36095_.m_38946_();
    }


    private static void giveGunGameItem(ServerPlayer p, int level, GameData.ArenaData ad) {
        p.m_150109_().m_6211_(); 
        applyMapModeInventory(p, ad);
        
        GameData.MapPoolCategory cat = getCategoryForArena(ad);
        // A category pool replaces the arena's pool only when it is non-empty.
        List<String> armorPool = cat != null && !cat.armorPool.isEmpty() ? cat.armorPool : ad.armorPool;
        List<String> gunPool = cat != null && !cat.gunPool.isEmpty() ? cat.gunPool : ad.gunPool;
        List<String> itemPool = cat != null && !cat.itemPool.isEmpty() ? cat.itemPool : ad.itemPool;

        List<String> armor = cat != null && !cat.gunGameArmor.isEmpty() ? cat.gunGameArmor : ad.gunGameArmor;
        for (String n : armor) {
            ItemStack stack = GameData.nbtToStack(n);
            if (!stack.m_41619_()) {
                EquipmentSlot slot = LivingEntity.m_147233_(stack);
                if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                    p.m_8061_(slot, stack);
                } else {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                }
            }
        }

        if (!armorPool.isEmpty()) {
            // Hands out 1 to 4 pieces from a shuffled copy of the pool. A second piece for an
            // already filled armor slot is skipped without using up the count. Non-armor entries
            // still use it up.
            int startIdx = 1 + random.nextInt(4); 
            List<EquipmentSlot> filledSlots = new ArrayList<>();
            List<String> shuffledPool = new ArrayList<>(armorPool);
            java.util.Collections.shuffle(shuffledPool, random);
            for (String nbt : shuffledPool) {
                if (startIdx <= 0) break;
                ItemStack stack = GameData.nbtToStack(nbt);
                if (!stack.m_41619_()) {
                    EquipmentSlot slot = LivingEntity.m_147233_(stack);
                    if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                        if (!filledSlots.contains(slot)) {
                            filledSlots.add(slot);
                            p.m_8061_(slot, stack);
                            startIdx--;
                        }
                    } else {
                        ItemHandlerHelper.giveItemToPlayer(p, stack);
                        startIdx--;
                    }
                }
            }
        }

        String chosenNbt = drawNextGunGameWeapon(p, gunPool);
        if (!chosenNbt.isEmpty()) {
            ItemStack stack = GameData.nbtToStack(chosenNbt);
            if (!stack.m_41619_()) {
                ItemHandlerHelper.giveItemToPlayer(p, stack);
                p.m_150109_().f_35977_ = 0;
            }
        }

        if (!itemPool.isEmpty()) {
            // Gives exactly one item, scanning from a random start and wrapping, and taking the
            // first entry that parses. For example, size 4 with start 2 tries 2, 3, 0, 1.
            int startIdx = random.nextInt(itemPool.size());
            for (int i = 0; i < itemPool.size(); i++) {
                int currentIdx = (startIdx + i) % itemPool.size();
                String n = itemPool.get(currentIdx);
                ItemStack stack = GameData.nbtToStack(n);
                if (!stack.m_41619_()) {
                    ItemHandlerHelper.giveItemToPlayer(p, stack);
                    break;
                }
            }
        }
        
        p.f_36095_.m_38946_();
    }


    private static String getGunGameWeaponIdentifier(ItemStack stack) {
        if (stack.m_41619_()) return "";
        // A GunId tag alone decides identity, so stacks differing only in other tags count as the
        // same weapon. Without it, identity is the registry key plus AmmoId or WeaponId when
        // present.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("GunId")) {
            return "tacz:" + stack.m_41783_().m_128461_("GunId");
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String itemId = key != null ? key.toString() : stack.m_41720_().m_5524_();
        if (stack.m_41782_()) {
            if (stack.m_41783_().m_128441_("AmmoId")) {
                return itemId + ":" + stack.m_41783_().m_128461_("AmmoId");
            } else if (stack.m_41783_().m_128441_("WeaponId")) {
                return itemId + ":" + stack.m_41783_().m_128461_("WeaponId");
            }
        }
        return itemId;
    }

    private static String drawNextGunGameWeapon(ServerPlayer p, List<String> gunPool) {
        if (gunPool == null || gunPool.isEmpty()) return "";
        
        // LinkedHashMap keeps the first NBT seen for each weapon identifier, in pool order. Later
        // variants of the same weapon are dropped.
        Map<String, String> distinctWeapons = new LinkedHashMap<>();
        for (String nbt : gunPool) {
            ItemStack stack = GameData.nbtToStack(nbt);
            if (stack.m_41619_()) continue;
            EquipmentSlot slot = LivingEntity.m_147233_(stack);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) continue;
            
            String weaponId = getGunGameWeaponIdentifier(stack);
            if (!weaponId.isEmpty() && !distinctWeapons.containsKey(weaponId)) {
                distinctWeapons.put(weaponId, nbt);
            }
        }

        // When no entry yields a distinct non-armor weapon, a raw pool entry is picked at random
        // and the bag is left untouched.
        if (distinctWeapons.isEmpty()) {
            return gunPool.get(random.nextInt(gunPool.size()));
        }
        
        // Shuffle-bag: every distinct weapon is handed out once before any repeats. The bag
        // belongs to the player and shrinks by one per call. Changes to the pool only take effect
        // once the bag is empty and refilled.
        List<String> bag = playerGunGameBags.get(p.m_20148_());
        if (bag == null || bag.isEmpty()) {
            bag = new ArrayList<>(distinctWeapons.values());
            Collections.shuffle(bag, random);

            String lastId = playerLastGunGameWeapons.get(p.m_20148_());
            // On refill, a bag that starts with the weapon just given has its head swapped with a
            // random later entry, so the same weapon is not drawn twice across the bag boundary.
            if (lastId != null && !lastId.isEmpty() && bag.size() > 1) {
                ItemStack firstStack = GameData.nbtToStack(bag.get(0));
                if (getGunGameWeaponIdentifier(firstStack).equals(lastId)) {
                    int swapIdx = 1 + random.nextInt(bag.size() - 1);
                    Collections.swap(bag, 0, swapIdx);
                }
            }
            playerGunGameBags.put(p.m_20148_(), bag);
        }

        String chosenNbt = bag.remove(0);

        ItemStack chosenStack = GameData.nbtToStack(chosenNbt);
        playerLastGunGameWeapons.put(p.m_20148_(), getGunGameWeaponIdentifier(chosenStack));

        return chosenNbt;
    }

        private static void applyMapModeInventory(ServerPlayer p, GameData.ArenaData ad) {
        if (ad == null) return;
        String key = ad.mapName + ":" + ad.mode;
        List<String> items = data.mapModeInventories.get(key);
        // Only a missing entry falls back to the GLOBAL default. An empty list configured for the
        // map gives nothing and does not fall back.
        if (items == null) {
            // Fall back to the GLOBAL default for this mode
            items = data.mapModeInventories.get("GLOBAL:" + ad.mode);
        }
        if (items == null) return;
        for (String n : items) {
            if (n.isEmpty()) continue;
            ItemStack stack = GameData.nbtToStack(n);
            if (stack.m_41619_()) continue;
            boolean added = false;
            // Fills the first empty slot in 9 to 35, leaving 0 to 8 free for the weapons the modes
            // place there.
            for (int j = 9; j < 36; j++) {
                if (p.m_150109_().m_8020_(j).m_41619_()) {
                    p.m_150109_().m_6836_(j, stack);
                    added = true;
                    break;
                }
            }
            if (!added) p.m_150109_().m_36054_(stack);
        }
        p.f_36095_.m_38946_();
    }


    public static void selectKit(ServerPlayer p, String kit) {
        String a = currentArena.get(p.m_20148_());
        if (a != null) {
            GameData.ArenaData adKit = data.arenas.get(a);
            // Village Defense arenas route the choice to VillageDefenseManager. They skip the
            // spawn protection removal and the playerKits update.
            if (adKit != null && "VILLAGE_DEFENSE".equals(adKit.mode)) {
                VillageDefenseManager.selectVDKit(a, p.m_20148_(), kit);
                VillageDefenseManager.applyKitIfActive(a, p);
                return;
            }
        }
        // Picking a kit ends spawn protection. The kit is stored even outside an arena and is
        // applied by the next loadout.
        spawnProtection.remove(p.m_20148_());
        playerKits.put(p.m_20148_(), kit);
        if (a != null) giveLoadout(p, data.arenas.get(a));
    }

}
