package com.zenvavex.combatzone.game;
import com.zenvavex.combatzone.CombatZoneMod;
import com.zenvavex.combatzone.network.OpenAdminKitMenuPacket;
import com.zenvavex.combatzone.network.OpenKitMenuPacket;
import com.zenvavex.combatzone.network.OpenTeamMenuPacket;
import com.zenvavex.combatzone.network.OpenVoteMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public class GameManager {
    private static GameData data = CombatZoneMod.data;

    private static Map<String, List<UUID>> arenaPlayers = new ConcurrentHashMap<>();
    private static Map<String, Integer> matchTimers = new ConcurrentHashMap<>();
    private static Map<UUID, Integer> scores = new ConcurrentHashMap<>();
    private static Map<UUID, String> teams = new ConcurrentHashMap<>();
    private static Map<UUID, String> currentArena = new ConcurrentHashMap<>();
    private static Map<String, Map<UUID, Boolean>> vdPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdGoodPowerupsVotes;
    private static Map<String, Map<UUID, Boolean>> vdBadPowerupsVotes;
    private static Map<String, Map<String, Map<UUID, Boolean>>> vdSpecificPowerupVotes;

    // Last tab list update time per arena, used to throttle updates
    private static final Map<String, Long> lastTabUpdateMs;

    /**
     * Helper: checks the "cz_lobby_item" tag on the stack first, then
     * falls back to matching the custom display name for items that
     * don't carry the tag.
     */
    private static boolean isLobbyItem(ItemStack stack, String tagType, String translationKey, String legacyEnglish) {
        // The tag check runs first, so a tagged stack matches whatever its name. The name fallback
        // is a substring match: any custom name that contains the translation key or the English
        // label also counts, e.g. "My Voting Stick".
        if (stack.m_41782_() && tagType.equals(stack.m_41783_().m_128461_("cz_lobby_item"))) return true;
        if (!stack.m_41788_()) return false;
        String name = stack.m_41786_().getString();
        return name.contains(translationKey) || name.contains(legacyEnglish);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only players with an arena entry get lobby-item handling; other clicks pass through
        // unchanged.
        if (event.getEntity() instanceof ServerPlayer p && currentArena.containsKey(p.m_20148_())) {
            ItemStack stack = event.getItemStack();

            // Team selection and weapon pool use the same item type and differ only by tag or
            // name. Each check runs on its own and cancels the click only when it matches.
            if (stack.m_41720_() == Blocks.f_50087_.m_5456_()
                    && isLobbyItem(stack, "team_selection",
                            "combat_zone.item.team_selection", "Team Selection")) {
                event.setCanceled(true);
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenTeamMenuPacket());
            }

            if (stack.m_41720_() == Blocks.f_50087_.m_5456_()
                    && isLobbyItem(stack, "weapon_pool",
                            "combat_zone.item.weapon_pool", "Weapon Pool")) {
                event.setCanceled(true);
                String arena = currentArena.get(p.m_20148_());
                if (arena != null) sendArmsRacePoolPacket(p, arena);
            }

            if (stack.m_41720_() == Blocks.f_50265_.m_5456_()
                    && isLobbyItem(stack, "voting", "combat_zone.item.voting", "Voting")) {
                event.setCanceled(true);
                // Fetch current arena votes to open the menu
                String arena = currentArena.get(p.m_20148_());
                boolean pwr = false, goodPwr = true, badPwr = true;
                // One slot per entry in names, sent in the same index order, so both must keep the
                // same length and order. Without a stored vote, general powerups default to off,
                // while good, bad and every specific powerup default to on.
                boolean[] spec = new boolean[11]; Arrays.fill(spec, true);
                if (arena != null) {
                    // Only the arena entry is checked here, so these vote maps must already be
                    // assigned before a voting item is used.
                    if (vdPowerupsVotes.containsKey(arena) && vdPowerupsVotes.get(arena).containsKey(p.m_20148_())) pwr = vdPowerupsVotes.get(arena).get(p.m_20148_());
                    if (vdGoodPowerupsVotes.containsKey(arena) && vdGoodPowerupsVotes.get(arena).containsKey(p.m_20148_())) goodPwr = vdGoodPowerupsVotes.get(arena).get(p.m_20148_());
                    if (vdBadPowerupsVotes.containsKey(arena) && vdBadPowerupsVotes.get(arena).containsKey(p.m_20148_())) badPwr = vdBadPowerupsVotes.get(arena).get(p.m_20148_());
                    String[] names = {"NUKE", "DOUBLE_POINTS", "SPEED", "ONE_HIT", "BERSERKER", "POISON", "POINT_CLEAR", "ITEM_CLEAR", "BLACKOUT", "HORDE_CALL", "MOLASSES"};
                    if (vdSpecificPowerupVotes.containsKey(arena)) {
                        Map<String, Map<UUID, Boolean>> specMap = vdSpecificPowerupVotes.get(arena);
                        // A stored vote overrides the default only for that powerup. Names without
                        // a vote keep true.
                        for (int i=0; i<names.length; i++) if (specMap.containsKey(names[i]) && specMap.get(names[i]).containsKey(p.m_20148_())) spec[i] = specMap.get(names[i]).get(p.m_20148_());
                    }
                }
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenVoteMenuPacket(pwr, goodPwr, badPwr, spec));
            }

            // The click is cancelled so the item's normal use does not happen alongside leaving.
            if (stack.m_41720_() == Items.f_42127_
                    && isLobbyItem(stack, "leave_match", "combat_zone.item.leave_match", "Leave Match")) {
                event.setCanceled(true);
                leaveArena(p);
            }
        }
    }

    // Etkileşim sistemi
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.getLevel().f_46443_) {
            // Village Defense etkileşimleri için oyun modu kontrolü
            String arena = currentArena.get(player.m_20148_());
            if (arena != null) {
                GameData.ArenaData ad = data.arenas.get(arena);
                // In Village Defense every entity click by an arena player goes to
                // VillageDefenseManager and is cancelled, so the display check below never sees
                // those players.
                if (ad != null && "VILLAGE_DEFENSE".equals(ad.mode)) {
                    VillageDefenseManager.handleEntityInteraction(arena, player, event.getTarget());
                    event.setCanceled(true);
                    return;
                }
            }

            // PS4 ekranına sağ tık ile GUI açma engeli
            Entity target = event.getTarget();

            // A click on a recorded display's interaction entity is always cancelled. Arena
            // players get a message and others get the arena list.
            if (target instanceof Interaction) {
                for (GameData.Ps4DisplayData pd : data.ps4Displays) {
                    if (pd.interactionUuid.equals(target.m_20148_())) {
                        event.setCanceled(true);

                        if (isPlayerInArena(player.m_20148_())) {
                            player.m_213846_(Component.m_237115_("combat_zone.gui_blocked"));
                        } else {
                            sendArenaList(player);
                        }
                        return;
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        // Both branches cancel the vanilla message, so chat never reaches the global channel.
        // Arena chat goes to the sender's arena, and lobby chat only to players with no arena
        // entry.
        String senderArena = currentArena.get(sender.m_20148_());

        // --- OYUN İÇİ VE GLOBAL CHAT AYIRIMI ---
        if (senderArena != null) {
            // OYUN İÇİNDEYSE
            event.setCanceled(true); // Vanilla global chat'i iptal et

            // GÜVENLİ İSİM ÇEKME: Direkt ismi al, formatlamaları atla
            String senderName = sender.m_7755_().getString();

            MutableComponent msg = Component.m_237110_("combat_zone.chat.arena", senderName, event.getMessage().getString());
            broadcast(senderArena, msg);

        } else {
            // LOBBİDEYSE
            event.setCanceled(true); // Vanilla global chat'i iptal et

            // GÜVENLİ İSİM ÇEKME
            String senderName = sender.m_7755_().getString();

            MutableComponent msg = Component.m_237110_("combat_zone.chat.lobby", senderName, event.getMessage().getString());

            // Sadece lobide olan oyunculara gönder
            for (ServerPlayer p : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
                // This includes the sender, who has no arena entry either.
                if (!currentArena.containsKey(p.m_20148_())) {
                    p.m_213846_(msg);
                }
            }
        }
    }

    private static void broadcastTabUpdate(String arenaName) {
        broadcastTabUpdate(arenaName, false);
    }

    // İstemciye tab listeyi güncelle yollayan metot
    private static void broadcastTabUpdate(String arenaName, boolean force) {
        // Nothing happens for an arena with no players or no ArenaData, and the throttle time is
        // not recorded then.
        List<UUID> players = arenaPlayers.get(arenaName);
        if (players == null || players.isEmpty()) return;

        GameData.ArenaData ad = data.arenas.get(arenaName);
        if (ad == null) return;

        long now = System.currentTimeMillis();
        long last = lastTabUpdateMs.getOrDefault(arenaName, 0L);
        // A non-forced update at 10 000 ms blocks further non-forced updates for this arena until
        // 11 000 ms. A forced update skips the check but still records its time, so it restarts
        // the one-second window.
        if (!force && now - last < 1000L) return; // throttle: max 1 update/sec per arena
        lastTabUpdateMs.put(arenaName, now);

        broadcastArenaPlayerList(arenaName, players);

        // An arena counts as in a match while it has a timer entry.
        boolean inMatch = matchTimers.containsKey(arenaName);
        
        int redScore = 0;
        int blueScore = 0;

        // Team totals count only online players who are not spectating. A player with no team
        // entry counts for RED, the same default used below for team keys and colours.
        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            for (UUID id : players) {
                ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(id);
                if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                    String team = teams.getOrDefault(id, "RED");
                    if ("RED".equals(team)) redScore += scores.getOrDefault(id, 0);
                    else blueScore += scores.getOrDefault(id, 0);
                }
            }
        }

        // First set header/footer based on mode BEFORE the loop (so we don't overwrite it inside)
        Component header = Component.m_237113_("§6§lCOMBAT ZONE §7- §e" + ad.mapName.toUpperCase());
        Component footer;
        
        if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
            header = Component.m_237110_("combat_zone.tab.team_header", redScore, blueScore, ad.killLimit, Component.m_237115_("KC".equals(ad.mode) ? "combat_zone.tab.confirmed" : "combat_zone.tab.team_kills"));
            footer = Component.m_237110_("combat_zone.tab.team_footer", ad.mapName, Component.m_237115_("KC".equals(ad.mode) ? "combat_zone.mode.kc" : "combat_zone.mode.tdm"));
        } else {
            if ("VILLAGE_DEFENSE".equals(ad.mode)) {
                // A killLimit of 0 or less means endless waves.
                footer = (ad.killLimit > 0) ? Component.m_237110_("combat_zone.tab.goal_wave", ad.killLimit) : Component.m_237115_("combat_zone.tab.goal_endless");
            } else if ("ARMS_RACE".equals(ad.mode)) {
                int totalW = getArmsRaceWeapons(ad).size();
                // The goal is the weapon list size, falling back to killLimit when the list is
                // empty.
                footer = Component.m_237110_("combat_zone.tab.goal_weapon_level", totalW > 0 ? totalW : ad.killLimit);
            } else {
                footer = Component.m_237110_("combat_zone.tab.goal_kills", ad.killLimit);
            }
        }

        for (UUID idx : players) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(idx);
            if (p != null) {
                p.setTabListHeaderFooter(header, footer);

                // Spectators get the header and footer but no team, name-tag rule or colour. Only
                // "cz_" teams are touched.
                if (p.f_8941_.m_9290_() == GameType.SPECTATOR) {
                    // Spectators are taken out of any "cz_" team
                    Scoreboard sb = p.m_20194_().m_129896_();
                    PlayerTeam currentTeam = sb.m_83500_(p.m_6302_());
                    if (currentTeam != null && currentTeam.m_5758_().startsWith("cz_")) {
                        sb.m_6519_(p.m_6302_(), currentTeam);
                    }
                    continue;
                }

                Scoreboard sb = p.m_20194_().m_129896_();
                
                String teamKey;
                if (!"TDM".equals(ad.mode) && !"KC".equals(ad.mode)) {
                    // Allow FFA lists to be sorted by assigning a ZERO-PADDED prefix
                    int sortVal = Math.max(0, 9999 - scores.getOrDefault(idx, 0));
                    teamKey = String.format("cz_%04d_%s", sortVal, idx.toString().substring(0, 8));
                } else {
                    String t = teams.getOrDefault(idx, "RED");
                    // Robust team name unique per arena and team
                    String sanitizedArena = arenaName.replaceAll("[^a-zA-Z0-9]", "");
                    teamKey = "cz_" + sanitizedArena + "_" + t; 
                }

                PlayerTeam pt = sb.m_83489_(teamKey);
                if (pt == null) {
                    pt = sb.m_83492_(teamKey);
                }

                // Remove player from old cz_ teams first
                PlayerTeam currentTeam = sb.m_83500_(p.m_6302_());
                // The player leaves any other "cz_" team before joining the new one. Teams without
                // that prefix are left as they are.
                if (currentTeam != null && currentTeam.m_5758_().startsWith("cz_") && !currentTeam.m_5758_().equals(teamKey)) {
                    sb.m_6519_(p.m_6302_(), currentTeam);
                }

                if (!pt.m_6809_().contains(p.m_6302_())) {
                    sb.m_6546_(p.m_6302_(), pt);
                }
                
                // Friendly-fire off
                pt.m_83355_(false);
                // Between matches name tags show for everyone. During a match team modes hide them
                // from the other team, and other modes hide them from all.
                if (!inMatch) {
                    pt.m_83346_(Team.Visibility.ALWAYS);
                } else {
                    if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                        pt.m_83346_(Team.Visibility.HIDE_FOR_OTHER_TEAMS);
                    } else {
                        pt.m_83346_(Team.Visibility.NEVER);
                    }
                }

                // Apply player color to the PlayerTeam based on their team
                ChatFormatting color = ChatFormatting.WHITE;
                if ("TDM".equals(ad.mode) || "KC".equals(ad.mode)) {
                    String t = teams.getOrDefault(idx, "RED");
                    color = "RED".equals(t) ? ChatFormatting.RED : ChatFormatting.AQUA;
                } else if ("GUNGAME".equals(ad.mode)) {
                    color = ChatFormatting.YELLOW;
                } else if ("ARMS_RACE".equals(ad.mode)) {
                    color = ChatFormatting.GOLD;
                }
                pt.m_83351_(color);
            }
        }

        List<UUID> activePlayersOnly = new ArrayList<>();
        for (UUID pid : players) {
            ServerPlayer sp = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(pid);
            if (sp != null && sp.f_8941_.m_9290_() != GameType.SPECTATOR) {
                activePlayersOnly.add(pid);
            }
        }

        broadcastArenaPlayerList(arenaName, players);
    }

    // Adds a 3D PlayStation 4 object at the player's position (for admin)
    public static void createPs4Display(ServerPlayer player, float size) {
        Level level = player.m_9236_();
        BlockPos pos = player.m_20183_(); // Take player's location as block coordinate

        // 1. CREATION OF BlockDisplay (Visual)
        var display = new Display.BlockDisplay(EntityType.f_268573_, level);

        // The +0.5 centres the display on the block, and the -size/2 translation on x and z keeps
        // the scaled model centred there. For size 2 the translation is (-1, 0, -1).
        display.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);

        Block block = ForgeRegistries.BLOCKS.getValue(
                ResourceLocation.fromNamespaceAndPath("yuushya", "ps4")
        );

        // The method stops before any entity is spawned when the block is not registered.
        if (block == Blocks.f_50016_) {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.mod_missing"));
            return;
        }

        CompoundTag blockNbt = new CompoundTag();
        blockNbt.m_128359_("Name", "yuushya:ps4");

        CompoundTag displayNbt = new CompoundTag();
        // Current NBT is saved first and only these keys are overwritten before loading back, so
        // the entity's other data stays as it was.
        display.m_20240_(displayNbt);
        displayNbt.m_128365_("block_state", blockNbt);

        // Align the block's center
        CompoundTag trans = new CompoundTag();
        ListTag transList = new ListTag();
        transList.add(FloatTag.m_128566_(-size / 2f));
        transList.add(FloatTag.m_128566_(0f));
        transList.add(FloatTag.m_128566_(-size / 2f));
        trans.m_128365_("translation", transList);

        ListTag scaleList = new ListTag();
        scaleList.add(FloatTag.m_128566_(size));
        scaleList.add(FloatTag.m_128566_(size));
        scaleList.add(FloatTag.m_128566_(size));
        trans.m_128365_("scale", scaleList);

        // (0, 0, 0, 1) is the identity quaternion, so the model is not rotated. The same list
        // serves both rotations.
        ListTag rotList = new ListTag();
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(0f));
        rotList.add(FloatTag.m_128566_(1f));
        trans.m_128365_("left_rotation", rotList);
        trans.m_128365_("right_rotation", rotList);

        displayNbt.m_128365_("transformation", trans);
        display.m_20258_(displayNbt);

        display.m_146922_(player.m_146908_());
        display.m_20242_(true);
        display.m_20331_(true);

        // 2. CREATION OF INTERACTION ENTITY (Invisible Click Area)
        var interaction = new Interaction(EntityType.f_271243_, level);
        interaction.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        level.m_7967_(interaction);

        CompoundTag interactNbt = new CompoundTag();
        interaction.m_20240_(interactNbt);
        interactNbt.m_128350_("width", size);
        // The click box is as wide as the model and 0.3 of its height. Size 2 gives 2 wide and 0.6
        // tall.
        interactNbt.m_128350_("height", size * 0.3f);
        interactNbt.m_128379_("response", true);
        interaction.m_20258_(interactNbt);

        interaction.m_20049_("cz_ps4");

        level.m_7967_(display);
        level.m_7967_(interaction);

        // 3. RECORD DATA
        data.ps4Displays.add(new GameData.Ps4DisplayData(pos, display.m_20148_(), interaction.m_20148_()));
        data.save();

        player.m_213846_(Component.m_237110_("combat_zone.ps4.created", pos.m_123344_()));
    }

    // Removes the nearest PS4 display and its data (for admin)
    public static void removeNearestPs4Display(ServerPlayer player) {
        if (data.ps4Displays.isEmpty()) {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.none_found"));
            return;
        }

        BlockPos playerPos = player.m_20183_();
        GameData.Ps4DisplayData nearest = null;
        double minDst = Double.MAX_VALUE;

        for (GameData.Ps4DisplayData pd : data.ps4Displays) {
            // Squared distances are compared. On ties the first record in the list wins.
            double dstSq = pd.pos.m_123331_(playerPos);
            if (dstSq < minDst) {
                minDst = dstSq;
                nearest = pd;
            }
        }

        // The deletion is done if the display is within 10 blocks range
        if (nearest != null && minDst < 100.0) {
            ServerLevel level = player.m_284548_();

            // Remove both entities
            Entity display = level.m_8791_(nearest.blockDisplayUuid);
            if (display != null) display.m_146870_();

            Entity interaction = level.m_8791_(nearest.interactionUuid);
            if (interaction != null) interaction.m_146870_();

            data.ps4Displays.remove(nearest);
            data.save();

            player.m_213846_(Component.m_237115_("combat_zone.ps4.removed"));
        } else {
            player.m_213846_(Component.m_237115_("combat_zone.ps4.none_nearby"));
        }
    }

    private static void sendKitMenu(ServerPlayer p, GameData.MapConfig mc) {
        // Kit order follows the map's iteration order. Each kit's item names are sorted, empty
        // stacks are dropped, and a kit with no list gets an empty one.
        List<String> kitNames = new ArrayList<>(mc.kits.keySet());
        Map<String, List<String>> contents = new HashMap<>();
        for(String kit : kitNames) {
            List<String> itemNames = new ArrayList<>();
            List<String> nbts = mc.kits.get(kit);
            if(nbts != null) {
                for(String nbt : nbts) {
                    ItemStack stack = GameData.nbtToStack(nbt);
                    if(!stack.m_41619_()) itemNames.add(stack.m_41786_().getString());
                }
            }
            Collections.sort(itemNames);
            contents.put(kit, itemNames);
        }
        // The icons are sent as a new HashMap, not the config's own map.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenKitMenuPacket(kitNames, new HashMap<>(mc.kitIcons), contents));
    }

    public static void openAdminKitMenu(ServerPlayer p) {
        Map<String, List<String>> mapKits = new HashMap<>();
        // Each map is listed by name with its kit names only.
        for(Map.Entry<String, GameData.MapConfig> entry : data.maps.entrySet()) mapKits.put(entry.getKey(), new ArrayList<>(entry.getValue().kits.keySet()));
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p), new OpenAdminKitMenuPacket(mapKits));
    }

    public static void deleteKit(ServerPlayer p, String mapName, String kitName) {
        if(!data.maps.containsKey(mapName)) { p.m_213846_(Component.m_237110_("combat_zone.map_not_found", mapName)); return; }
        GameData.MapConfig mc = data.maps.get(mapName);
        // The kit is removed and the data saved before the reply, and only when the map and kit
        // both exist.
        if(mc.kits.containsKey(kitName)) { mc.kits.remove(kitName); data.save(); p.m_213846_(Component.m_237110_("combat_zone.kit.deleted", kitName, mapName)); }
        else p.m_213846_(Component.m_237110_("combat_zone.kit.not_found", kitName, mapName));
    }

}
