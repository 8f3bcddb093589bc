package com.zenvavex.combatzone.game;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SignHandler {
    
    @SubscribeEvent
    public void onSignClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_7702_(event.getPos()) instanceof SignBlockEntity sign) {
            boolean isCZ = isCombatZoneSign(sign.m_277142_()) || isCombatZoneSign(sign.m_277159_());
            if (isCZ) {
                // Cancelled on both sides and for either hand, so the sign's normal right-click
                // behaviour never runs for a tagged sign.
                event.setCanceled(true);

                // RightClickBlock fires once per hand, so requiring MAIN_HAND keeps one click from
                // running the action twice. The m_5776_ and ServerPlayer checks must pass before
                // the level is cast to ServerLevel.
                if (!event.getLevel().m_5776_() && event.getHand() == InteractionHand.MAIN_HAND
                        && event.getEntity() instanceof ServerPlayer player) {
                    handleSign(player, sign, event.getPos(), (ServerLevel) event.getLevel());
                }
            }
        }
    }

    /**
     * Ids that have tracked positions but are no longer keys of GameData.arenas are skipped inside
     * updateArenaSigns, and their positions are kept.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        GameData data = GameManager.getData();
        for (String arenaName : data.signPositions.keySet()) {
            updateArenaSigns(arenaName);
        }
    }

    private boolean isCombatZoneSign(SignText text) {
        return text.m_277138_(0, false).getString().trim().toLowerCase().contains("[combatzone]");
    }

    /**
     * The m_277142_ text is tried first, and the other text only when the first lacks the tag, so
     * a sign tagged on both texts runs one action.
     */
    private void handleSign(ServerPlayer player, SignBlockEntity sign, BlockPos pos, ServerLevel level) {
        if (!processSignText(player, sign.m_277142_(), pos, level)) {
            processSignText(player, sign.m_277159_(), pos, level);
        }
    }

    private boolean processSignText(ServerPlayer player, SignText text, BlockPos pos, ServerLevel level) {
        String line1 = text.m_277138_(0, false).getString().trim();
        if (!line1.toLowerCase().contains("[combatzone]")) return false;

        String action = text.m_277138_(1, false).getString().trim().toLowerCase();
        String arenaName = text.m_277138_(2, false).getString().trim();

        // Branches are tested in order, so an action such as "join random" takes the join branch.
        if (action.contains("join")) {
            String mode = "";
            // "tdm" must be tested before "dm" because it contains it; otherwise "join tdm" would
            // resolve to the DM id.
            if (action.contains("gungame")) mode = "GUNGAME";
            else if (action.contains("tdm")) mode = "TDM";
            else if (action.contains("dm")) mode = "DM";
            else if (action.contains("armsrace") || action.contains("arms_race") || action.contains("wettrüsten")) mode = "ARMS_RACE";

            String finalArena = arenaName;
            // The suffix is kept only if that exact, case-sensitive key exists: "Dust" with "join
            // tdm" becomes "Dust_TDM" when arenas holds it, else plain "Dust".
            if (!mode.isEmpty()) {
                String id = arenaName + "_" + mode;
                if (GameManager.getData().arenas.containsKey(id)) finalArena = id;
            }

            trackSign(finalArena, pos);
            GameManager.joinArena(player, finalArena);
            updateArenaSigns(finalArena);
            return true;

        } else if (action.contains("random")) {
            GameManager.joinRandomArena(player, arenaName);
            return true;

        } else if (action.contains("kit")) {
            GameManager.selectKit(player, arenaName);
            return true;

        } else if (action.contains("gui")) {
            if (GameManager.isPlayerInArena(player.m_20148_())) {
                player.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.gui_blocked"));
            } else {
                GameManager.sendArenaList(player);
            }
            return true;

        } else if (action.contains("leave") || action.contains("lobby")) {
            GameManager.leaveArena(player);
            return true;

        } else {
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.sign.unknown_action", action));
            return true;
        }
    }

    /**
     * Saves only when the position is new, so repeated clicks on one sign cause no write.
     */
    private static void trackSign(String arenaName, BlockPos pos) {
        GameData data = GameManager.getData();
        List<BlockPos> positions = data.signPositions.computeIfAbsent(arenaName, k -> new java.util.ArrayList<>());
        if (!positions.contains(pos)) {
            positions.add(pos);
            data.save();
        }
    }

    /**
     * Collects the id, its mapName and the name of every arena with that mapName, so signs tracked
     * under a bare map name or any mode id refresh together. For example, "Dust_TDM" with mapName
     * "Dust" next to "Dust_DM" gives {"Dust_TDM", "Dust", "Dust_DM"}.
     */
    public static void updateArenaSigns(String arenaName) {
        GameData.ArenaData baseAd = GameManager.getData().arenas.get(arenaName);
        if (baseAd == null) return;

        java.util.Set<String> toUpdate = new java.util.HashSet<>();
        toUpdate.add(arenaName);
        toUpdate.add(baseAd.mapName);
        for (GameData.ArenaData ad : GameManager.getData().arenas.values()) {
            if (ad.mapName.equals(baseAd.mapName)) {
                toUpdate.add(ad.name);
            }
        }

        for (String id : toUpdate) {
            updateSpecificArenaSigns(id);
        }
    }

    /**
     * The status is built once per id. Positions for which m_46749_ is false are left untouched,
     * neither written nor removed.
     */
    private static void updateSpecificArenaSigns(String arenaName) {
        GameData data = GameManager.getData();
        List<BlockPos> positions = data.signPositions.get(arenaName);
        if (positions == null || positions.isEmpty()) return;

        net.minecraft.network.chat.Component statusText = GameManager.getSignStatusComponent(arenaName);
        boolean changed = false;

        java.util.Iterator<BlockPos> it = positions.iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            ServerLevel level = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_();
            if (level.m_46749_(pos)) {
                if (level.m_7702_(pos) instanceof SignBlockEntity sign) {
                    boolean updated = false;
                    if (isCombatZoneSignForArena(sign.m_277142_(), arenaName)) {
                        updateSignLine(sign, true, statusText);
                        updated = true;
                    }
                    if (isCombatZoneSignForArena(sign.m_277159_(), arenaName)) {
                        updateSignLine(sign, false, statusText);
                        updated = true;
                    }
                    // A position is dropped when its block is not a sign, or when neither text
                    // matches this id. All removals are saved once, after the loop.
                    if (!updated) {
                        it.remove();
                        changed = true;
                    }
                } else {
                    it.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            data.save();
        }
    }

    /**
     * Resolves ids like processSignText but case-insensitively: "dust" with "join tdm" matches
     * "Dust_TDM". Its mode tests must keep the same order, or tracked join signs would be pruned
     * as non-matching.
     */
    private static boolean isCombatZoneSignForArena(SignText text, String arenaName) {
        if (!text.m_277138_(0, false).getString().trim().toLowerCase().contains("[combatzone]")) return false;
        String signArena = text.m_277138_(2, false).getString().trim();
        if (signArena.equalsIgnoreCase(arenaName)) return true;
        
        String action = text.m_277138_(1, false).getString().trim().toLowerCase();
        String mode = "";
        if (action.contains("gungame")) mode = "GUNGAME";
        else if (action.contains("tdm")) mode = "TDM";
        else if (action.contains("dm")) mode = "DM";
        else if (action.contains("armsrace") || action.contains("arms_race") || action.contains("wettrüsten")) mode = "ARMS_RACE";
        
        return !mode.isEmpty() && (signArena + "_" + mode).equalsIgnoreCase(arenaName);
    }

    /**
     * The front flag picks both which text is read and where the edited text is stored back.
     */
    private static void updateSignLine(SignBlockEntity sign, boolean front, net.minecraft.network.chat.Component statusText) {
        SignText text = front ? sign.m_277142_() : sign.m_277159_();
        SignText newText = text.m_276913_(3, statusText);
        sign.m_276956_(newText, front);
        sign.m_6596_();
        if (sign.m_58904_() != null) {
            sign.m_58904_().m_7260_(sign.m_58899_(), sign.m_58900_(), sign.m_58900_(), 3);
        }
    }
}
