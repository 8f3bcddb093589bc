/*
 * Builds a catalogue of enemies and guns from CombatZoneMod.data and sends it in an
 * OpenAdminWikiPacket to the ServerPlayer who used the item. The overridden m_7203_ first walks
 * every map config, recording each mob id with the lowest wave that each map gives it. It then
 * walks every arena and pool category, recording each gun NBT string with the places that list it.
 * Entries are merged by key in HashMaps, so a mob or gun named by several sources appears once
 * with all its sources attached.
 */
package com.zenvavex.combatzone.item;

import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.OpenAdminWikiPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public class AdminWikiItem extends Item {
    public AdminWikiItem(Properties pProperties) {
        super(pProperties);
    }
    
    /**
     * Work happens only when pLevel.m_5776_() is false and the player is a ServerPlayer. The
     * returned holder always wraps the stack in pUsedHand, built by m_19092_ with the m_5776_
     * flag.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
        if (!pLevel.m_5776_() && pPlayer instanceof ServerPlayer sp) {
            if (sp.m_20310_(2)) { // Op check
                // Keyed by entity id. Each WikiMobInfo's mapWaves maps a map name to the earliest
                // wave recorded for that mob on that map.
                Map<String, OpenAdminWikiPacket.WikiMobInfo> mobs = new HashMap<>();
                
                for (Map.Entry<String, GameData.MapConfig> entry : CombatZoneMod.data.maps.entrySet()) {
                    String mapName = entry.getKey();
                    GameData.MapConfig mc = entry.getValue();
                    
                    // A null enemy list is skipped, so that map adds no enemies.
                    if (mc.registeredEnemies != null) {
                        for (String id : mc.registeredEnemies) {
                            // computeIfAbsent creates the entry only the first time an id is seen;
                            // later maps reuse it and only add to mapWaves.
                            OpenAdminWikiPacket.WikiMobInfo info = mobs.computeIfAbsent(id, k -> {
                                OpenAdminWikiPacket.WikiMobInfo newInfo = new OpenAdminWikiPacket.WikiMobInfo();
                                newInfo.id = id;
                                return newInfo;
                            });
                            // An id missing from registeredEnemyMinWave, or a null wave map,
                            // counts as wave 1.
                            int wave = (mc.registeredEnemyMinWave != null && mc.registeredEnemyMinWave.containsKey(id)) 
                                       ? mc.registeredEnemyMinWave.get(id) : 1;
                            // The MAX_VALUE default makes the first put take the wave as is. Later
                            // duplicates on the same map keep the smaller value: listed at 4, then
                            // at 2, gives 2.
                            info.mapWaves.put(mapName, Math.min(info.mapWaves.getOrDefault(mapName, Integer.MAX_VALUE), wave));
                        }
                    }
                    
                    if (mc.registeredBosses != null) {
                        for (String id : mc.registeredBosses) {
                            OpenAdminWikiPacket.WikiMobInfo info = mobs.computeIfAbsent(id, k -> {
                                OpenAdminWikiPacket.WikiMobInfo newInfo = new OpenAdminWikiPacket.WikiMobInfo();
                                newInfo.id = id;
                                return newInfo;
                            });
                            int wave = 10; // Bosses always 10
                            // An id registered both as an enemy and as a boss on one map keeps the
                            // lower wave, e.g. enemy wave 3 plus boss 10 gives 3.
                            info.mapWaves.put(mapName, Math.min(info.mapWaves.getOrDefault(mapName, Integer.MAX_VALUE), wave));
                        }
                    }
                }
                
                // Default vanilla mobs if empty
                if (mobs.isEmpty()) {
                    // Nothing is put into these fallback entries' mapWaves, so they carry no map
                    // or wave.
                    String[] defs = {"minecraft:zombie", "minecraft:skeleton", "minecraft:spider", "minecraft:creeper"};
                    for (String d : defs) {
                        OpenAdminWikiPacket.WikiMobInfo m = new OpenAdminWikiPacket.WikiMobInfo();
                        m.id = d;
                        mobs.put(d, m);
                    }
                }
                
                // Keyed by gun NBT string. The contains check keeps each arena name once in
                // info.arenas even when a pool repeats a gun.
                Map<String, OpenAdminWikiPacket.WikiGunInfo> guns = new HashMap<>();
                for (GameData.ArenaData ad : CombatZoneMod.data.arenas.values()) {
                    if (ad.gunPool != null) {
                        for (String nbt : ad.gunPool) {
                            OpenAdminWikiPacket.WikiGunInfo info = guns.computeIfAbsent(nbt, k -> {
                                OpenAdminWikiPacket.WikiGunInfo g = new OpenAdminWikiPacket.WikiGunInfo();
                                g.nbt = nbt;
                                return g;
                            });
                            if (!info.arenas.contains(ad.name)) {
                                info.arenas.add(ad.name);
                            }
                        }
                    }
                }
                
                // Also include guns from pool categories
                for (GameData.MapPoolCategory cat : CombatZoneMod.data.poolCategories != null ? CombatZoneMod.data.poolCategories.values() : new ArrayList<GameData.MapPoolCategory>()) {
                    // A null poolCategories is replaced by an empty list, so the loop does
                    // nothing. Category sources go into the same arenas list with a "Category: "
                    // prefix, which keeps them apart from an arena of the same name.
                    if (cat.gunPool != null) {
                        for (String nbt : cat.gunPool) {
                            OpenAdminWikiPacket.WikiGunInfo info = guns.computeIfAbsent(nbt, k -> {
                                OpenAdminWikiPacket.WikiGunInfo g = new OpenAdminWikiPacket.WikiGunInfo();
                                g.nbt = nbt;
                                return g;
                            });
                            String catDisplayName = "Category: " + cat.name;
                            if (!info.arenas.contains(catDisplayName)) {
                                info.arenas.add(catDisplayName);
                            }
                        }
                    }
                }
                
                // The values are copied out in HashMap iteration order, so the lists have no
                // defined order. PacketDistributor.PLAYER sends to sp alone.
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), new OpenAdminWikiPacket(new ArrayList<>(mobs.values()), new ArrayList<>(guns.values())));
            } else {
                pPlayer.m_213846_(Component.m_237115_("combat_zone.admin_wiki_item.operators_only"));
            }
        }
        return InteractionResultHolder.m_19092_(pPlayer.m_21120_(pUsedHand), pLevel.m_5776_());
    }
}
