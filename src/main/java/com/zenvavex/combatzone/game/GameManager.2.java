package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> arenaTimers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();

    /**
     * Per-arena votes, keyed by arena id and then by player; a repeat vote from the same player
     * replaces the earlier one.
     */
    private static Map<String, Map<UUID, Boolean>> fireVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> killLimitVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> matchTimeVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> healthVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> gravityVotes = new HashMap<>();
    private static Map<String, Map<UUID, Integer>> speedVotes;
    private static Map<String, Map<UUID, Boolean>> fallDamageVotes;
    private static Map<String, Map<UUID, Boolean>> glowingVotes;
    private static Map<String, Map<UUID, Integer>> difficultyVotes;

    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes;
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes;

    private static GameData data = CombatZoneMod.data;

    public static void handleVote(ServerPlayer player, String category, int value) {
        if (player.m_5833_()) { player.m_213846_(Component.m_237115_("combat_zone.vote.spectators_cannot")); return; }
        String arena = currentArena.get(player.m_20148_());
        // Votes are silently ignored when the player is in no arena or the arena's match has
        // already started, because matchTimers holds an entry only for running matches.
        if (arena == null || matchTimers.containsKey(arena)) return;

        switch (category) {
            case "FIRE": fireVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.fire", Component.m_237115_(value == 1 ? "combat_zone.vote.val.yes" : "combat_zone.vote.val.no"))); break;
            case "LIMIT":
                killLimitVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.kill_limit", value));
                break;
            case "TIME":
                matchTimeVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                // The value is in seconds and the message shows whole minutes, so 150 is shown as
                // 2.
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.match_time", value / 60));
                break;
            // 0 is hardcore, 2 is juggernaut, and any other value counts as normal.
            case "HEALTH": healthVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.health", Component.m_237115_(value == 0 ? "combat_zone.vote.val.hp_hardcore" : value == 2 ? "combat_zone.vote.val.hp_juggernaut" : "combat_zone.vote.val.hp_normal"))); break;
            case "GRAVITY": gravityVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value); player.m_213846_(Component.m_237110_("combat_zone.vote.msg.gravity", Component.m_237115_(value == 1 ? "combat_zone.vote.val.grav_low" : "combat_zone.vote.val.grav_normal"))); break;
            // Wave votes share killLimitVotes with LIMIT, so the latest of either vote is the one
            // kept for this player. A negative value is shown as infinite.
            case "MAX_WAVES":
                killLimitVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                Component valComp = value < 0 ? Component.m_237115_("combat_zone.vote.val.infinite") : Component.m_237113_(String.valueOf(value));
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.max_waves", valComp));
                break;
            case "SPEED":
                speedVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                Component spdComp = value == 0 ? Component.m_237115_("combat_zone.vote.val.speed_normal") : Component.m_237110_("combat_zone.vote.val.speed_n", value);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.speed", spdComp));
                break;
            case "FALL_DAMAGE":
                fallDamageVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.fall_damage", Component.m_237115_(value == 1 ? "combat_zone.vote.val.on_red" : "combat_zone.vote.val.off_green")));
                break;
            case "GLOWING":
                glowingVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value == 1);
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.glowing", Component.m_237115_(value == 1 ? "combat_zone.vote.val.on_green" : "combat_zone.vote.val.off_red")));
                break;
            case "DIFFICULTY":
                // Difficulty votes only count in Village Defense arenas
                GameData.ArenaData adDiff = data.arenas.get(arena);
                // In other modes the vote is dropped and no message is sent.
                if (adDiff != null && "VILLAGE_DEFENSE".equals(adDiff.mode)) {
                    difficultyVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), value);
                    // Values 0 to 3 map to named levels, and every other value, including
                    // negatives, is shown as expert.
                    String diffKey = value == 0 ? "combat_zone.vote.val.diff_easy" : value == 1 ? "combat_zone.vote.val.diff_normal" : value == 2 ? "combat_zone.vote.val.diff_hard" : value == 3 ? "combat_zone.vote.val.diff_hardcore" : "combat_zone.vote.val.diff_expert";
                    player.m_213846_(Component.m_237110_("combat_zone.vote.msg.difficulty", Component.m_237115_(diffKey)));
                }
                break;
            
            // The master switch overwrites this player's good and bad group votes and all eleven
            // specific powerup votes, so earlier per-powerup choices are reset.
            case "VD_POWERUPS": 
                boolean pwrOn = (value == 1);
                vdPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_powerups", Component.m_237115_(pwrOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);
                vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);

                // This order must match the names array in VD_SPECIFIC_POWERUP, because that case
                // picks a powerup by its index.
                for (String pName : new String[]{"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), pwrOn);
                }
                break;
                
            case "VD_GOOD_POWERUPS": 
                boolean goodOn = (value == 1);
                vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), goodOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_good_powerups", Component.m_237115_(goodOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                for (String pName : new String[]{"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), goodOn);
                }
                break;
                
            case "VD_BAD_POWERUPS": 
                boolean badOn = (value == 1);
                vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), badOn); 
                player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_bad_powerups", Component.m_237115_(badOn ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                
                for (String pName : new String[]{"POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"}) {
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(pName, k -> new HashMap<>()).put(player.m_20148_(), badOn);
                }
                break;
                
            case "VD_SPECIFIC_POWERUP": 
                // value encodes the powerup index in the tens and the on/off flag in the ones digit
                int index = value / 10;
                // For example, 51 gives index 5, POISON, enabled, and 30 gives index 3, ONE_HIT,
                // disabled. Any ones digit other than 1 means disabled. An index of 11 or more, or
                // a negative value such as -11, is ignored with no message.
                boolean enabled = (value % 10) == 1;
                String[] names = {"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"};
                if (index >= 0 && index < names.length) {
                    String powerupName = names[index];
                    vdSpecificPowerupVotes.computeIfAbsent(arena, k -> new HashMap<>()).computeIfAbsent(powerupName, k -> new HashMap<>()).put(player.m_20148_(), enabled);
                    player.m_213846_(Component.m_237110_("combat_zone.vote.msg.vd_specific_powerup", Component.m_237115_("combat_zone.vd.powerup." + powerupName.toLowerCase()), Component.m_237115_(enabled ? "combat_zone.vote.val.enabled" : "combat_zone.vote.val.disabled")));
                    
                    Map<String, Map<UUID, Boolean>> specMap = vdSpecificPowerupVotes.get(arena);
                    // Indexes 0 to 4 are the good powerups and 5 to 10 are the bad ones. The group
                    // vote becomes true if this player has any powerup of that group enabled. For
                    // example, turning off NUKE while SPEED is still on keeps the good group on.
                    if (index < 5) { 
                        boolean anyGood = false;
                        for (int i = 0; i < 5; i++) {
                            // A powerup with no votes, or no entry for this player, counts as off.
                            if (specMap.containsKey(names[i]) && Boolean.TRUE.equals(specMap.get(names[i]).get(player.m_20148_()))) { anyGood = true; break; }
                        }
                        vdGoodPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), anyGood);
                    } else { 
                        boolean anyBad = false;
                        for (int i = 5; i < 11; i++) {
                            if (specMap.containsKey(names[i]) && Boolean.TRUE.equals(specMap.get(names[i]).get(player.m_20148_()))) { anyBad = true; break; }
                        }
                        vdBadPowerupsVotes.computeIfAbsent(arena, k -> new HashMap<>()).put(player.m_20148_(), anyBad);
                    }
                }
                break;
        }
    }

    /**
     * This does nothing for unknown arenas or arenas with a running match. Otherwise it overwrites
     * any countdown already in progress.
     */
    public static void forceStartMatch(String arenaName) { if (data.arenas.containsKey(arenaName) && !matchTimers.containsKey(arenaName)) arenaTimers.put(arenaName, 1); }
    
    public static Component getSignStatusComponent(String arenaName) {
        GameData.ArenaData targetAd = data.arenas.get(arenaName);
        // If the id is unknown, it falls back to the first arena whose map name matches without
        // regard to case.
        if (targetAd == null) { for (GameData.ArenaData ad : data.arenas.values()) { if (ad.mapName.equalsIgnoreCase(arenaName)) { targetAd = ad; break; } } }
        if (targetAd == null) return Component.m_237115_("combat_zone.sign.status.error");
        if (MapResetManager.isLocked(arenaName)) return Component.m_237115_("combat_zone.sign.status.resetting");
        // A running match on the same map in any mode takes precedence over the player count.
        for (String activeArena : matchTimers.keySet()) { GameData.ArenaData otherAd = data.arenas.get(activeArena); if (otherAd != null && otherAd.mapName.equalsIgnoreCase(targetAd.mapName)) return Component.m_237115_("combat_zone.sign.status.spectate"); }
        // For example, 3 players in an arena with a maximum of 8 is shown as 3/8.
        int count = getArenaCount(arenaName); return Component.m_237113_("§8" + count + "/" + targetAd.maxPlayers);
    }
    public static String getSignStatus(String arenaName) { return getSignStatusComponent(arenaName).getString(); }
    
    /**
     * This counts players across every arena id that shares both map name and mode, compared
     * without regard to case, so arenas on one map share a single count. Players who are offline
     * or in spectator game mode are not counted. An unknown id returns 0.
     */
    private static int getArenaCount(String arenaName) { 
        GameData.ArenaData targetAd = data.arenas.get(arenaName); 
        if (targetAd == null) return 0; 
        int count = 0; 
        for (Map.Entry<String, List<UUID>> entry : arenaPlayers.entrySet()) { 
            GameData.ArenaData otherAd = data.arenas.get(entry.getKey()); 
            if (otherAd != null && otherAd.mapName.equalsIgnoreCase(targetAd.mapName) && otherAd.mode.equalsIgnoreCase(targetAd.mode)) { 
                for (UUID uuid : entry.getValue()) { 
                    ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uuid); 
                    if (p != null && p.f_8941_.m_9290_() != GameType.SPECTATOR) count++; 
                } 
            } 
        } 
        return count; 
    }
    
    public static void sendArenaList(ServerPlayer player) {
        List<ArenaListPacket.ArenaInfo> infos = new ArrayList<>();
        for (Map.Entry<String, GameData.ArenaData> entry : data.arenas.entrySet()) {
            String id = entry.getKey(); GameData.ArenaData ad = entry.getValue(); boolean isRunning = matchTimers.containsKey(id); boolean isLocked = MapResetManager.isLocked(id); int progress = MapResetManager.getProgress(id); int count = getArenaCount(id); GameData.MapConfig mc = data.maps.get(ad.mapName);
            // Arenas whose map has no config send an empty thumbnail.
            String thumb = mc != null ? mc.thumbnail : "";
            infos.add(new ArenaListPacket.ArenaInfo(id, ad.mapName, ad.mode, count, ad.maxPlayers, isRunning, thumb, isLocked, progress));
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new ArenaListPacket(infos, data.revealMapNames, true));
    }

    public static void joinArena(ServerPlayer player, String arenaName) {
        joinArena(player, arenaName, false);
    }
}
