/*
 * Runs shooting ranges, which are box-shaped zones read from CombatZoneMod.data. Players outside
 * an arena get a random GunGame loadout on entry, are kept topped up while inside, and are
 * stripped on exit. onPlayerTick detects entry, a change of range and exit by comparing the range
 * found for the player's position with the one stored in playerInRange. A death inside a range
 * clears the victim, suppresses drops, gives the killer a new weapon through
 * drawValidGunGameWeapon, and marks the victim in shootingRangeDeaths so onPlayerRespawn sends
 * them to the global lobby. Each range's registered chest can be clicked to send its contents to
 * the client, and giveWeapon hands out one of those contents only after checking it is still in
 * the chest.
 */
package com.zenvavex.combatzone.game;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.OpenShootingRangeMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class ShootingRangeManager {

    // Suivi de la présence des joueurs : UUID -> ID de la shooting range où ils se trouvent (pour lotir les armes à chaque frontière traversée)
    private static final Map<UUID, Integer> playerInRange = new ConcurrentHashMap<>();
    // Joueurs récemment tombés dans un shooting range (à renvoyer au lobby au prochain respawn)
    private static final Set<UUID> shootingRangeDeaths = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Shared source for the weapon shuffle in drawValidGunGameWeapon.
     */
    private static final Random RANDOM = new Random();

    /**
     * Vérifie rapidement si une coordonnée se trouve dans une shooting range.
     */
    public static boolean isInAnyShootingRange(double x, double y, double z) {
        // With no data or no configured ranges, nothing counts as inside a range. Otherwise the
        // result is true as soon as any range's box contains the point.
        if (CombatZoneMod.data == null || CombatZoneMod.data.shootingRanges == null) return false;
        for (GameData.ShootingRangeData data : CombatZoneMod.data.shootingRanges.values()) {
            if (isInRange(x, y, z, data)) return true;
        }
        return false;
    }

    public static boolean isInAnyShootingRange(BlockPos pos) {
        if (pos == null) return false;
        // Adding 0.5 to each axis tests the block's centre, so a block on the edge of a zone
        // counts as inside exactly when its own cell is inside the box.
        return isInAnyShootingRange(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Vérifie si le joueur se trouve dans un shooting range (n'importe lequel), d'après sa position actuelle.
     */
    public static boolean isInAnyShootingRange(ServerPlayer player) {
        if (player == null) return false;
        return isInAnyShootingRange(player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    /**
     * Vérifie si les coordonnées données sont contenues dans la zone d'un shooting range (via la boîte AABB).
     */
    public static boolean isInRange(double x, double y, double z, GameData.ShootingRangeData data) {
        // A missing corner, or either corner equal to BlockPos.f_121853_, makes the range match no
        // point at all.
        if (data == null || data.pos1 == null || data.pos2 == null || data.pos1.equals(BlockPos.f_121853_) || data.pos2.equals(BlockPos.f_121853_)) {
            return false;
        }
        double x1 = Math.min(data.pos1.m_123341_(), data.pos2.m_123341_());
        double y1 = Math.min(data.pos1.m_123342_(), data.pos2.m_123342_());
        double z1 = Math.min(data.pos1.m_123343_(), data.pos2.m_123343_());
        // The +1.0 on the maximum corner makes both corner blocks part of the zone. Example: pos1
        // (10,64,5) and pos2 (3,70,8) give a box from (3,64,5) to (11,71,9), so the point
        // (10.5,70.9,8.5) lies inside.
        double x2 = Math.max(data.pos1.m_123341_(), data.pos2.m_123341_()) + 1.0;
        double y2 = Math.max(data.pos1.m_123342_(), data.pos2.m_123342_()) + 1.0;
        double z2 = Math.max(data.pos1.m_123343_(), data.pos2.m_123343_()) + 1.0;
        AABB zone = new AABB(x1, y1, z1, x2, y2, z2);
        return zone.m_82393_(x, y, z);
    }

    public static boolean isInRange(ServerPlayer player, GameData.ShootingRangeData data) {
        if (player == null) return false;
        return isInRange(player.m_20185_(), player.m_20186_(), player.m_20189_(), data);
    }

    /**
     * Vérifie si un joueur est actuellement à l'intérieur d'un shooting range.
     */
    public static boolean isPlayerInsideRange(UUID uuid) {
        // Reflects the map as of the last tick rather than the live position, so it can lag by up
        // to one tick after the player moves.
        return playerInRange.containsKey(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, and only when m_9236_().f_46443_ is false. That check
        // must come before the cast to ServerPlayer on the next line.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        ServerPlayer player = (ServerPlayer) event.player;

        // Si le joueur est en match dans une arène, on ignore les shooting range
        if (GameManager.getPlayerArena(player.m_20148_()) != null) {
            playerInRange.remove(player.m_20148_());
            return;
        }

        int currentRange = -1;
        if (CombatZoneMod.data != null && CombatZoneMod.data.shootingRanges != null) {
            // If two boxes overlap, the first entry in the map's iteration order decides which
            // range the player is in.
            for (Map.Entry<Integer, GameData.ShootingRangeData> entry : CombatZoneMod.data.shootingRanges.entrySet()) {
                if (isInRange(player, entry.getValue())) {
                    currentRange = entry.getKey();
                    break;
                }
            }
        }

        UUID uuid = player.m_20148_();
        Integer lastRange = playerInRange.get(uuid);

        if (currentRange != -1) {
            // Le joueur est à l'intérieur d'un shooting range
            if (lastRange == null || lastRange != currentRange) {
                // Nouveau joueur arrivant dans la zone OU frontière entre 2 shooting ranges
                playerInRange.put(uuid, currentRange);
                if (!hasWeapon(player)) {
                    applyGunGameLoadout(player, currentRange);
                }
                // Appliquer les effets du shooting range
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 60, 0, false, false, false));
                // Garder la faim rétablie
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(20.0F);
            }
            // Entretenir constamment les effets et la faim au max (toutes les secondes)
            if (player.f_19797_ % 20 == 0) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false, false));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 60, 0, false, false, false));
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(20.0F);
            }
        } else if (lastRange != null) {
            // Le joueur vient de sortir du shooting range
            playerInRange.remove(uuid);
            // Vider l'inventaire
            player.m_150109_().m_6211_();
            player.f_36096_.m_38946_();
            // Retirer les effets
            player.m_21195_(MobEffects.f_19605_);
            player.m_21195_(MobEffects.f_19618_);
        }
    }

    // ─── Loadout GunGame automatisé ───────────────────────────────────────────

    public static boolean hasWeapon(ServerPlayer player) {
        // Scans every slot up to m_6643_(), so a weapon anywhere in the inventory, not only in the
        // hotbar, counts.
        if (player == null) return false;
        for (int j = 0; j < player.m_150109_().m_6643_(); j++) {
            ItemStack stack = player.m_150109_().m_8020_(j);
            if (!stack.m_41619_() && isWeapon(stack)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWeapon(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Any stack carrying a GunId or WeaponId tag counts as a weapon, whatever its item is.
        if (stack.m_41782_() && (stack.m_41783_().m_128441_("GunId") || stack.m_41783_().m_128441_("WeaponId"))) return true;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key != null) {
            String ns = key.m_135827_().toLowerCase();
            String path = key.m_135815_().toLowerCase();
            // Every item in the "tacz" namespace counts unless its path contains "ammo",
            // "attachment" or "box". For example "tacz:some_gun" passes, while "tacz:ammo_box"
            // fails the "ammo" test.
            if (ns.equals("tacz") && !path.contains("ammo") && !path.contains("attachment") && !path.contains("box")) return true;
        }
        // Vanilla melee and ranged weapons are matched by item class, so subclasses of these items
        // also count.
        if (stack.m_41720_() instanceof SwordItem) return true;
        if (stack.m_41720_() instanceof BowItem) return true;
        if (stack.m_41720_() instanceof CrossbowItem) return true;
        if (stack.m_41720_() instanceof TridentItem) return true;
        if (stack.m_41720_() instanceof AxeItem) return true;
        return false;
    }

    public static List<String> getGunGameWeaponPool() {
        GameData data = CombatZoneMod.data;
        if (data == null) return Collections.emptyList();
        
        // 1. DÉDIÉ AU GUNGAME (toute clé ou arène contenant le mot-clé 'gungame')
        List<String> combined = new ArrayList<>();
        if (data.poolCategories != null) {
            for (Map.Entry<String, GameData.MapPoolCategory> e : data.poolCategories.entrySet()) {
                if (e.getKey().toUpperCase().contains("GUNGAME") && e.getValue().gunPool != null && !e.getValue().gunPool.isEmpty()) {
                    combined.addAll(e.getValue().gunPool);
                }
            }
        }
        if (data.arenas != null) {
            for (GameData.ArenaData ad : data.arenas.values()) {
                if (("GUNGAME".equalsIgnoreCase(ad.mode) || ad.name.toUpperCase().contains("GUNGAME")) && ad.gunPool != null && !ad.gunPool.isEmpty()) {
                    combined.addAll(ad.gunPool);
                }
            }
        }
        // Tier one returns a freshly built list. Duplicates across sources are kept, which raises
        // the draw odds for a weapon listed in several places.
        if (!combined.isEmpty()) return combined;

        // 2. TOUTES CATÉGORIES ET MAPS (dernier recours afin d'éviter le vide)
        if (data.poolCategories != null) {
            for (GameData.MapPoolCategory cat : data.poolCategories.values()) {
                if (cat.gunPool != null && !cat.gunPool.isEmpty()) {
                    return cat.gunPool;
                }
            }
        }
        if (data.arenas != null) {
            for (GameData.ArenaData ad : data.arenas.values()) {
                if (ad.gunPool != null && !ad.gunPool.isEmpty()) {
                    return ad.gunPool;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Each call clears the inventory first, so it replaces the whole loadout. The order matters:
     * the save inventory fills slots 1 to 35 and leaves slot 0 free for the drawn weapon written
     * in step 4.
     */
    public static void applyGunGameLoadout(ServerPlayer player, int rangeId) {
        // 1. Tout vider (inventaire et armure)
        player.m_150109_().m_6211_();

        // 2. Appliquer la vraie trousse de secours GunGame (Inventory Save configurable)
        applyGunGameSaveInventory(player);

        // 3. Appliquer l'armure GunGame configurée (pièce par pièce)
        applyGunGameArmor(player);

        // 4. Piocher une arme aléatoire du pool
        ItemStack chosenWeapon = drawValidGunGameWeapon(player, ItemStack.f_41583_, rangeId);
        if (!chosenWeapon.m_41619_()) {
            player.m_150109_().m_6836_(0, chosenWeapon);
            // f_35977_ is set to 0 so that it points at slot 0, where the weapon was just placed.
            player.m_150109_().f_35977_ = 0;

            // 5. Munitions / Extras associés à ce shooting range pour cette arme
            GameData.ShootingRangeData rangeData = (CombatZoneMod.data != null && CombatZoneMod.data.shootingRanges != null) 
                ? CombatZoneMod.data.shootingRanges.get(rangeId) : null;
            if (rangeData != null && rangeData.weaponExtras != null) {
                // Extras are keyed by the item's registry id string, so every stack of the same
                // item gets the same extras whatever its tags. Each extra is added with m_36054_
                // rather than placed in a fixed slot.
                String key = ForgeRegistries.ITEMS.getKey(chosenWeapon.m_41720_()).toString();
                List<String> extras = rangeData.weaponExtras.get(key);
                if (extras != null) {
                    for (String extraNbt : extras) {
                        player.m_150109_().m_36054_(GameData.nbtToStack(extraNbt));
                    }
                }
            }
        } else {
            // The translated no-weapons message is sent only here, on the initial loadout. The
            // weapon swap after a kill fails silently instead.
            player.m_213846_(Component.m_237115_("combat_zone.shooting_range.no_weapons"));
        }
        
        // Both f_36096_ and f_36095_ get m_38946_() after the inventory changes, which is the same
        // closing step used by giveNextShootingRangeWeapon and giveWeapon.
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    // ─── Distribution de l'arme suivante après une élimination ────────────────

    public static void giveNextShootingRangeWeapon(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        Integer rangeId = playerInRange.get(uuid);
        // onPlayerDeath calls this for the killer, who may not be tracked yet during the tick they
        // entered. So the position is scanned the same way onPlayerTick does it.
        if (rangeId == null) {
            // Double-vérification physique si playerInRange manque
            if (CombatZoneMod.data != null && CombatZoneMod.data.shootingRanges != null) {
                for (Map.Entry<Integer, GameData.ShootingRangeData> entry : CombatZoneMod.data.shootingRanges.entrySet()) {
                    if (isInRange(player, entry.getValue())) {
                        rangeId = entry.getKey();
                        break;
                    }
                }
            }
        }
        if (rangeId == null) return; // Le joueur ne se trouve dans aucune shooting range

        // Slot 0 is read as the current weapon because every loadout and swap in this class writes
        // the weapon there.
        ItemStack currentWeapon = player.m_150109_().m_8020_(0);
        ItemStack nextWeapon = drawValidGunGameWeapon(player, currentWeapon, rangeId);

        // If nothing can be drawn, the killer keeps their current slot 0 and no menu update is
        // sent.
        if (!nextWeapon.m_41619_()) {
            player.m_150109_().m_6836_(0, nextWeapon);
            player.m_150109_().f_35977_ = 0;

            GameData.ShootingRangeData rangeData = (CombatZoneMod.data != null && CombatZoneMod.data.shootingRanges != null) 
                ? CombatZoneMod.data.shootingRanges.get(rangeId) : null;
            if (rangeData != null && rangeData.weaponExtras != null) {
                String key = ForgeRegistries.ITEMS.getKey(nextWeapon.m_41720_()).toString();
                List<String> extras = rangeData.weaponExtras.get(key);
                if (extras != null) {
                    for (String extraNbt : extras) {
                        player.m_150109_().m_36054_(GameData.nbtToStack(extraNbt));
                    }
                }
            }
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
    }

    public static ItemStack drawValidGunGameWeapon(ServerPlayer player, ItemStack currentWeapon, int rangeId) {
        List<String> pool = getGunGameWeaponPool();
        // The range's chest is read only when no configured pool exists anywhere. Its non-empty
        // slots, serialized, then serve as the pool.
        if (pool.isEmpty()) {
            // Dernier recours absolu : vérifier s'il y a un coffre spécifique rempli ici
            GameData.ShootingRangeData rangeData = (CombatZoneMod.data != null && CombatZoneMod.data.shootingRanges != null) 
                ? CombatZoneMod.data.shootingRanges.get(rangeId) : null;
            if (rangeData != null && rangeData.chestPos != null && !rangeData.chestPos.equals(BlockPos.f_121853_)) {
                pool = getChestItems(player.m_284548_(), rangeData.chestPos);
            }
        }
        if (pool.isEmpty()) return ItemStack.f_41583_;

        List<ItemStack> validStacks = new ArrayList<>();
        // An empty current weapon gives an empty id, which turns off the repeat check below.
        String currentId = currentWeapon.m_41619_() ? "" : getWeaponIdentifier(currentWeapon);

        for (String nbt : pool) {
            if (nbt == null || nbt.isEmpty()) continue;
            ItemStack stack = GameData.nbtToStack(nbt);
            // Entries that fail to parse, or that parse to Items.f_41852_, are dropped before
            // shuffling, so a bad entry never reaches the player.
            if (!stack.m_41619_() && stack.m_41720_() != Items.f_41852_) {
                validStacks.add(stack);
            }
        }

        if (validStacks.isEmpty()) return ItemStack.f_41583_;

        // Mélanger et piocher une arme différente de l'arme actuelle
        Collections.shuffle(validStacks, RANDOM);
        for (ItemStack stack : validStacks) {
            if (validStacks.size() > 1 && !currentId.isEmpty() && getWeaponIdentifier(stack).equals(currentId)) {
                continue; // Saute cette arme, elle est identique à la précédente
            }
            return stack;
        }

        return validStacks.get(0);
    }

    private static String getWeaponIdentifier(ItemStack stack) {
        if (stack.m_41619_()) return "";
        // Guns tagged with GunId are told apart by that tag, so two guns sharing one item count as
        // different weapons. WeaponId is not read here, so a WeaponId-only stack is identified by
        // its item id.
        if (stack.m_41782_() && stack.m_41783_().m_128441_("GunId")) {
            return "tacz:" + stack.m_41783_().m_128461_("GunId");
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The registry key is used when one exists, and m_5524_() otherwise.
        return key != null ? key.toString() : stack.m_41720_().m_5524_();
    }

    /**
     * Applique l'inventaire GunGame pour les joueurs dans la zone.
     */
    private static void applyGunGameSaveInventory(ServerPlayer player) {
        GameData data = CombatZoneMod.data;
        if (data == null || data.mapModeInventories == null) return;

        // 1. Chercher l'inventaire dédié à GunGame dans mapModeInventories
        List<String> items = data.mapModeInventories.get("GLOBAL:GUNGAME");
        if (items == null || items.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : data.mapModeInventories.entrySet()) {
                if (entry.getKey().toUpperCase().endsWith(":GUNGAME") || entry.getKey().equalsIgnoreCase("GUNGAME")) {
                    items = entry.getValue();
                    break;
                }
            }
        }

        if (items == null) return;

        // Injecter chaque outil, munition ou objet dans l'inventaire du joueur
        for (String itemNbt : items) {
            if (itemNbt == null || itemNbt.isEmpty()) continue;
            ItemStack stack = GameData.nbtToStack(itemNbt);
            if (stack.m_41619_()) continue;

            // Stacks whose slot from m_147233_ has ARMOR type are worn directly. All other stacks
            // go to the first empty slot from 1 to 35, which keeps slot 0 for the weapon, and
            // m_36054_ is used only when slots 1 to 35 are all occupied.
            EquipmentSlot slot = LivingEntity.m_147233_(stack);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                player.m_8061_(slot, stack);
            } else {
                boolean added = false;
                for (int j = 1; j < 36; j++) {
                    if (player.m_150109_().m_8020_(j).m_41619_()) {
                        player.m_150109_().m_6836_(j, stack);
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    player.m_150109_().m_36054_(stack);
                }
            }
        }
    }

    /**
     * Applique l'armure GunGame configurée (pièce par pièce).
     */
    private static void applyGunGameArmor(ServerPlayer player) {
        GameData data = CombatZoneMod.data;
        if (data == null) return;

        // Six searches run in order, and the first non-empty list wins. They cover GunGame
        // categories, GunGame-mode arenas, any category, any arena, and then the standard
        // armorPool of GunGame categories and of GunGame-mode arenas. So armorPool is consulted
        // only when no gunGameArmor is configured anywhere.
        List<String> armorList = new ArrayList<>();

        // 1. Recherche prioritaire dans les catégories de maps dédiées à GunGame
        if (data.poolCategories != null) {
            for (Map.Entry<String, GameData.MapPoolCategory> e : data.poolCategories.entrySet()) {
                if (e.getKey().toUpperCase().contains("GUNGAME") && e.getValue().gunGameArmor != null && !e.getValue().gunGameArmor.isEmpty()) {
                    armorList = e.getValue().gunGameArmor;
                    break;
                }
            }
        }

        // 2. Si rien trouvé, chercher directement dans les arènes
        if (armorList.isEmpty() && data.arenas != null) {
            for (GameData.ArenaData ad : data.arenas.values()) {
                if ("GUNGAME".equalsIgnoreCase(ad.mode) && ad.gunGameArmor != null && !ad.gunGameArmor.isEmpty()) {
                    armorList = ad.gunGameArmor;
                    break;
                }
            }
        }

        // 3. Sinon, partir sur l'armure GunGame de toute catégorie de maps ou arène
        if (armorList.isEmpty() && data.poolCategories != null) {
            for (GameData.MapPoolCategory cat : data.poolCategories.values()) {
                if (cat.gunGameArmor != null && !cat.gunGameArmor.isEmpty()) {
                    armorList = cat.gunGameArmor;
                    break;
                }
            }
        }
        if (armorList.isEmpty() && data.arenas != null) {
            for (GameData.ArenaData ad : data.arenas.values()) {
                if (ad.gunGameArmor != null && !ad.gunGameArmor.isEmpty()) {
                    armorList = ad.gunGameArmor;
                    break;
                }
            }
        }

        // 4. Dernier recours : l'armure standard des categories de maps (armorPool)
        if (armorList.isEmpty() && data.poolCategories != null) {
            for (Map.Entry<String, GameData.MapPoolCategory> e : data.poolCategories.entrySet()) {
                if (e.getKey().toUpperCase().contains("GUNGAME") && e.getValue().armorPool != null && !e.getValue().armorPool.isEmpty()) {
                    armorList = e.getValue().armorPool;
                    break;
                }
            }
        }
        if (armorList.isEmpty() && data.arenas != null) {
            for (GameData.ArenaData ad : data.arenas.values()) {
                if ("GUNGAME".equalsIgnoreCase(ad.mode) && ad.armorPool != null && !ad.armorPool.isEmpty()) {
                    armorList = ad.armorPool;
                    break;
                }
            }
        }

        // Injection des pieces d'armure dans les slots appropries (les autres integres dans l'inventaire)
        for (String itemNbt : armorList) {
            if (itemNbt == null || itemNbt.isEmpty()) continue;
            ItemStack stack = GameData.nbtToStack(itemNbt);
            if (stack.m_41619_()) continue;

            // Unlike the save inventory, non-armor entries here go through m_36054_ directly
            // instead of the slot 1 to 35 scan.
            EquipmentSlot slot = LivingEntity.m_147233_(stack);
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                player.m_8061_(slot, stack);
            } else {
                player.m_150109_().m_36054_(stack);
            }
        }
    }

    // ─── Extraction du contenu d'un coffre ────────────────────────────────────

    public static List<String> getChestItems(ServerLevel level, BlockPos chestPos) {
        // Returns the serialized form of each non-empty slot in slot order. A null level, an
        // unusable position, a missing block entity or a block without an item handler all yield
        // an empty list. This list feeds the fallback weapon pool, the menu packet and the check
        // in giveWeapon.
        List<String> items = new ArrayList<>();
        if (level == null || chestPos == null || chestPos.equals(BlockPos.f_121853_)) return items;

        BlockEntity blockEntity = level.m_7702_(chestPos);
        if (blockEntity != null) {
            LazyOptional<IItemHandler> cap = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER);
            if (cap.isPresent()) {
                // orElseThrow cannot throw here, because isPresent was checked just above.
                IItemHandler handler = cap.orElseThrow(NullPointerException::new);
                for (int s = 0; s < handler.getSlots(); s++) {
                    ItemStack stack = handler.getStackInSlot(s);
                    if (!stack.m_41619_()) {
                        items.add(GameData.stackToNbt(stack));
                    }
                }
            }
        }
        return items;
    }

    // ─── Interaction physique avec le coffre du shooting range ────────────────

    @SubscribeEvent
    public static void onPlayerInteractChest(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (CombatZoneMod.data == null || CombatZoneMod.data.shootingRanges == null) return;

        // On vérifie si le joueur clique sur un coffre enregistré dans un shooting range
        for (Map.Entry<Integer, GameData.ShootingRangeData> entry : CombatZoneMod.data.shootingRanges.entrySet()) {
            GameData.ShootingRangeData data = entry.getValue();
            // Matching uses only the clicked position, so the menu opens whether or not the player
            // is standing inside the range. Cancelling the event stops the block's usual
            // right-click handling.
            if (data.chestPos != null && data.chestPos.equals(event.getPos())) {
                event.setCanceled(true); // Annule l'ouverture VANILLA du coffre !
                openShootingRangeMenu(player, entry.getKey());
                return;
            }
        }
    }

    // ─── Logique de mort en Shooting Range ─────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;

        // Si le joueur est en range OU encore suivi comme présent dans un range
        if (isInAnyShootingRange(victim) || playerInRange.containsKey(victim.m_20148_())) {
            // 1. Marquer pour un retour au hub au prochain respawn
            shootingRangeDeaths.add(victim.m_20148_());
            // Removing the tracking entry here keeps the next tick from running the exit branch on
            // a player who has already been cleared.
            playerInRange.remove(victim.m_20148_());

            // 2. Retirer les effets de potion et vider l'inventaire directement lors de la mort
            victim.m_21195_(MobEffects.f_19605_);
            victim.m_21195_(MobEffects.f_19618_);
            victim.m_150109_().m_6211_();
            victim.f_36096_.m_38946_();

            // 3. Vérifier qui est l'auteur de l'élimination
            Entity attackerEntity = event.getSource().m_7639_();
            if (attackerEntity == null && event.getSource().m_7640_() instanceof Projectile proj) {
                attackerEntity = proj.m_19749_();
            }

            // Self-inflicted deaths and deaths without a player cause skip the messages and the
            // reward.
            if (attackerEntity instanceof ServerPlayer killer && killer != victim) {
                // Messages d'élimination pour le tueur et la victime
                killer.m_213846_(Component.m_237110_("combat_zone.shooting_range.eliminated", victim.m_7755_().getString()));
                victim.m_213846_(Component.m_237110_("combat_zone.shooting_range.eliminated_by", killer.m_7755_().getString()));

                // Regen santé instantanée et faim du tueur
                killer.m_21153_(killer.m_21233_());
                killer.m_36324_().m_38705_(20);

                // Piocher automatiquement un nouvel équipement aléatoire pour le tueur dans le shooting range !
                giveNextShootingRangeWeapon(killer);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // onPlayerDeath has already removed the victim from playerInRange, so the
        // shootingRangeDeaths mark is what still matches here. Both clearing the list and
        // cancelling make sure nothing is dropped.
        if (shootingRangeDeaths.contains(player.m_20148_()) || isInAnyShootingRange(player) || playerInRange.containsKey(player.m_20148_())) {
            // Interdire tout dropp d'équipement ou d'arme lors de la mort en shooting range
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // remove() consumes the death mark, so it affects only one respawn.
        boolean fromShootingRange = shootingRangeDeaths.remove(player.m_20148_());
        boolean outsideArena = GameManager.getPlayerArena(player.m_20148_()) == null;

        // The lobby reset is not limited to range deaths: any player who respawns outside an arena
        // is also sent there.
        if (fromShootingRange || outsideArena) {
            GameData data = CombatZoneMod.data;
            // If no lobby is set, or it equals BlockPos.f_121853_, nothing happens and the player
            // respawns wherever the game places them.
            if (data != null && data.globalLobby != null && !data.globalLobby.equals(BlockPos.f_121853_)) {
                BlockPos lobby = data.globalLobby;
                // The reset is handed to f_8924_.execute as a task instead of running inside the
                // event handler. The 0.5 offsets centre the player on the lobby block's x and z.
                player.f_8924_.execute(() -> {
                    // Nettoyage absolu : inventaire, santé, faim, effets
                    player.m_6021_(lobby.m_123341_() + 0.5, lobby.m_123342_(), lobby.m_123343_() + 0.5);
                    player.m_150109_().m_6211_();
                    player.f_36096_.m_38946_();
                    player.m_21153_(player.m_21233_());
                    player.m_36324_().m_38705_(20);
                    player.m_36324_().m_38717_(20.0F);
                    player.m_21195_(MobEffects.f_19605_);
                    player.m_21195_(MobEffects.f_19618_);
                });
            }
        }
    }

    public static void openShootingRangeMenu(ServerPlayer player, int rangeId) {
        // The range id comes from the chest click or the caller. An unknown id, a missing chest or
        // a chest at BlockPos.f_121853_ returns without any message.
        GameData.ShootingRangeData data = CombatZoneMod.data.shootingRanges.get(rangeId);
        if (data == null || data.chestPos == null || data.chestPos.equals(BlockPos.f_121853_)) return;

        List<String> items = getChestItems(player.m_284548_(), data.chestPos);
        if (!items.isEmpty()) {
            // The packet goes only to this player and carries the range id, which giveWeapon
            // expects back together with the chosen entry.
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenShootingRangeMenuPacket(rangeId, items));
        } else {
            // An empty chest sends a translated message with the range id as its argument, and no
            // packet.
            player.m_213846_(Component.m_237110_("combat_zone.shooting_range.chest_empty", rangeId));
        }
    }

    public static void giveWeapon(ServerPlayer player, int rangeId, String weaponNbt) {
        GameData.ShootingRangeData data = CombatZoneMod.data.shootingRanges.get(rangeId);
        if (data == null) return;

        // Only an item currently present in the shooting range chest can be handed out
        List<String> chestItems = getChestItems(player.m_284548_(), data.chestPos);
        // The requested entry must match one of the chest's serialized slots exactly as a string.
        // So a request that was not read from the chest's current contents is ignored. The chest
        // itself is not changed, so the same entry can be handed out again.
        if (weaponNbt == null || !chestItems.contains(weaponNbt)) return;

        ItemStack weapon = GameData.nbtToStack(weaponNbt);
        if (!weapon.m_41619_()) {
            // Give weapon in slot 0
            player.m_150109_().m_6836_(0, weapon);
            player.m_150109_().f_35977_ = 0;

            // Give extras (ammo) from the shooting range config
            String key = ForgeRegistries.ITEMS.getKey(weapon.m_41720_()).toString();
            List<String> extras = data.weaponExtras.get(key);
            if (extras != null) {
                for (String extraNbt : extras) {
                    player.m_150109_().m_36054_(GameData.nbtToStack(extraNbt));
                }
            }
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
    }
}
