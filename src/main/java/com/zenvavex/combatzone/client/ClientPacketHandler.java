/*
 * Client-side dispatch for the mod's incoming packets: each static handler unpacks a packet's
 * fields and hands them to the screen, overlay or client-side manager that owns that feature. Most
 * handlers act unconditionally. The arena list and party handlers look at the current screen
 * first, and the skin and voice handlers check whether the packet's uuid is the local f_91074_
 * entity. The kit menus, and the arms-race pool at match start, stop VariatorIntroOverlay before
 * opening. A match intro resets VoteScreen state before triggering that overlay.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.client.audio.VoiceAudioManager;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.game.Achievement;
import com.zenvavex.combatzone.game.SkinManager;
import com.zenvavex.combatzone.game.VoicePackManager;
import com.zenvavex.combatzone.network.AchievementSyncPacket;
import com.zenvavex.combatzone.network.AchievementUnlockPacket;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.ArmsRacePoolPacket;
import com.zenvavex.combatzone.network.KillFeedPacket;
import com.zenvavex.combatzone.network.KillNotificationPacket;
import com.zenvavex.combatzone.network.KillcamPacket;
import com.zenvavex.combatzone.network.KillstreakNotificationPacket;
import com.zenvavex.combatzone.network.MatchEndPacket;
import com.zenvavex.combatzone.network.MatchIntroPacket;
import com.zenvavex.combatzone.network.OpenAdminKitMenuPacket;
import com.zenvavex.combatzone.network.OpenAdminMenuPacket;
import com.zenvavex.combatzone.network.OpenAdminWikiPacket;
import com.zenvavex.combatzone.network.OpenAtmPacket;
import com.zenvavex.combatzone.network.OpenGlobalKitMenuPacket;
import com.zenvavex.combatzone.network.OpenKitMenuPacket;
import com.zenvavex.combatzone.network.OpenOperatorScreenPacket;
import com.zenvavex.combatzone.network.OpenPartyMenuPacket;
import com.zenvavex.combatzone.network.OpenShootingRangeMenuPacket;
import com.zenvavex.combatzone.network.OpenShopPacket;
import com.zenvavex.combatzone.network.OpenTeamMenuPacket;
import com.zenvavex.combatzone.network.OpenUpgradeShopPacket;
import com.zenvavex.combatzone.network.OpenVDCategoryMenuPacket;
import com.zenvavex.combatzone.network.OpenVoteMenuPacket;
import com.zenvavex.combatzone.network.PlayVoiceSoundPacket;
import com.zenvavex.combatzone.network.SkinSyncPacket;
import com.zenvavex.combatzone.network.SpawnCalloutMarkerPacket;
import com.zenvavex.combatzone.network.SyncDisabledKeybindsPacket;
import com.zenvavex.combatzone.network.VoiceSyncPacket;

import java.io.File;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClientPacketHandler {
    
    public static void handleAchievementSyncPacket(AchievementSyncPacket msg) {
        AchievementScreen.handleSync(msg.progress, msg.unlocked);
    }
    
    /**
     * valueOf turns the name back into an Achievement constant. An unknown name throws
     * IllegalArgumentException, whose trace is printed and dropped, so no toast appears for it.
     */
    public static void handleAchievementUnlockPacket(AchievementUnlockPacket msg) {
        try {
            Achievement achievement = Achievement.valueOf(msg.achievementName);
            AchievementToast.addOrUpdate(achievement);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * If a JoinGuiScreen is already showing, its arena list is refreshed in place and openGui is
     * ignored. Otherwise a new screen opens only when openGui is set, so refresh-only packets
     * never pop it up.
     */
    public static void handleArenaListPacket(ArenaListPacket msg) {
        if (Minecraft.m_91087_().f_91080_ instanceof JoinGuiScreen gui) {
            gui.updateArenas(msg.arenas);
        } else if (msg.openGui) {
            JoinGuiScreen.open(msg.arenas, msg.revealMapNames);
        }
    }
    
    /**
     * Does nothing when f_91074_ is null. The 'combat_zone.killed_by' text takes the killer's name
     * as its argument, and the 'combat_zone.wasted' text is coloured red before being passed on.
     */
    public static void handleKillcamPacket(KillcamPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91065_.m_168684_(10, 40, 10);
            mc.f_91065_.m_168711_(Component.m_237110_("combat_zone.killed_by", msg.killerName));
            mc.f_91065_.m_168714_(Component.m_237115_("combat_zone.wasted").m_130940_(ChatFormatting.RED));
        }
    }
    
    /**
     * The kill feed, kill notification and killstreak handlers pass their values straight to
     * CodOverlay, which owns that display.
     */
    public static void handleKillFeedPacket(KillFeedPacket msg) {
        CodOverlay.addKill(msg.message);
    }
    
    public static void handleKillNotificationPacket(KillNotificationPacket msg) {
        CodOverlay.showKillNotification(msg.victimName);
    }
    
    public static void handleKillstreakNotificationPacket(KillstreakNotificationPacket msg) {
        CodOverlay.showKillstreakNotification(msg.streakName, msg.kills);
    }
    
    public static void handleOpenAdminKitMenuPacket(OpenAdminKitMenuPacket msg) {
        AdminKitScreen.open(msg.mapKits);
    }
    
    /**
     * The constructor takes the global shop items, prices, bosses and boss wave interval in this
     * order, and the screen is set directly through m_91152_.
     */
    public static void handleOpenAdminMenuPacket(OpenAdminMenuPacket msg) {
        Minecraft.m_91087_().m_91152_(new AdminMenuScreen(
            msg.globalShopItems, 
            msg.globalShopPrices,
            msg.globalBosses,
            msg.bossWaveInterval
        ));
    }
    
    public static void handleOpenAdminWikiPacket(OpenAdminWikiPacket msg) {
        Minecraft.m_91087_().m_91152_(new AdminWikiScreen(msg.getMobs(), msg.getGuns()));
    }
    
    public static void handleOpenAtmPacket(OpenAtmPacket msg) {
        AtmScreen.open(msg.arenaName, msg.playerPoints, msg.receivers);
    }
    
    /**
     * Ends any intro overlay still running, then passes the kit kills, global kits, saved loadouts
     * and protection expiry on unchanged.
     */
    public static void handleOpenGlobalKitMenuPacket(OpenGlobalKitMenuPacket msg) {
        VariatorIntroOverlay.stop();
        GlobalKitScreen.open(msg.kitKillsJson, msg.globalKitsJson, msg.savedLoadoutsJson, msg.protectionExpiry);
    }
    
    /**
     * Ends any running intro first, the same as the global kit menu.
     */
    public static void handleOpenKitMenuPacket(OpenKitMenuPacket msg) {
        VariatorIntroOverlay.stop();
        KitScreen.open(msg.kits, msg.kitIcons, msg.kitContents);
    }
    
    public static void handleOpenShootingRangeMenuPacket(OpenShootingRangeMenuPacket msg) {
        ShootingRangeScreen.open(msg.rangeId, msg.itemNbts);
    }
    
    public static void handleOpenShopPacket(OpenShopPacket msg) {
        ShopScreen.open(msg.arenaName, msg.playerPoints, msg.entries);
    }
    
    /**
     * The team menu takes no packet data, so the packet only acts as the trigger.
     */
    public static void handleOpenTeamMenuPacket(OpenTeamMenuPacket msg) {
        TeamScreen.open();
    }
    
    public static void handleOpenVDCategoryMenuPacket(OpenVDCategoryMenuPacket msg) {
        VDCategoryScreen.open(msg.arenaName, msg.categories);
    }
    
    public static void handleOpenVoteMenuPacket(OpenVoteMenuPacket msg) {
        VoteScreen.open(msg.vdPowerups, msg.vdGoodPowerups, msg.vdBadPowerups, msg.vdSpecificStates);
    }
    
    public static void handleOpenUpgradeShopPacket(OpenUpgradeShopPacket msg) {
        UpgradeShopScreen.open(msg.arenaName, msg.playerPoints, msg.damageLvl, msg.healthLvl, msg.armorLvl, msg.guardLvl, msg.barricadesBought, msg.glowingLvl, msg.discountLvl);
    }
    
    /**
     * The intro is stopped only when the pool is shown at match start; other pool packets leave it
     * running. The pool index and total are passed through for the screen to use.
     */
    public static void handleArmsRacePoolPacket(ArmsRacePoolPacket msg) {
        if (msg.isMatchStarting) {
            VariatorIntroOverlay.stop();
        }
        ArmsRacePoolScreen.open(msg.weaponNbts, msg.poolIndex, msg.totalPools, msg.isMatchStarting);
    }
    
    public static void handleOpenOperatorScreen(OpenOperatorScreenPacket msg) {
        Minecraft.m_91087_().m_91152_(new OperatorScreen());
    }
    
    /**
     * Resets VoteScreen state first, then starts the intro overlay with the whole packet.
     */
    public static void handleMatchIntroPacket(MatchIntroPacket msg) {
        VoteScreen.resetState();
        VariatorIntroOverlay.trigger(msg);
    }
    
    /**
     * A new PartyScreen is built when forceOpen is set, or when a PartyScreen is already showing,
     * which is then rebuilt from the new data. Otherwise the update is dropped and no screen
     * appears.
     */
    public static void handleOpenPartyMenuPacket(OpenPartyMenuPacket msg) {
        Screen currentScreen = Minecraft.m_91087_().f_91080_;
        if (msg.forceOpen || currentScreen instanceof PartyScreen) {
            Minecraft.m_91087_().m_91152_(new PartyScreen(msg));
        }
    }
    
    /**
     * The equipped skin is stored for any uuid. The unlocked-skin list is applied only when the
     * uuid matches f_91074_, so other players' lists never replace the local one.
     */
    public static void handleSkinSyncPacket(SkinSyncPacket msg) {
        SkinManager.setClientSkin(msg.uuid, msg.skinId);
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(msg.uuid)) {
            SkinManager.setClientUnlockedSkins(msg.unlockedSkins);
        }
    }
    
    /**
     * Follows the skin sync pattern: the equipped voice is stored for any uuid, and the local
     * equipped voice and unlocked list are set only for the matching uuid.
     */
    public static void handleVoiceSyncPacket(VoiceSyncPacket msg) {
        VoicePackManager.setClientVoice(msg.uuid, msg.equippedVoice);
        
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(msg.uuid)) {
            VoicePackManager.setClientLocalData(msg.equippedVoice, msg.unlocked);
        }
    }
    
    /**
     * Passes every marker field, in order, to CalloutMarkerRenderer.
     */
    public static void handleSpawnCalloutMarkerPacket(SpawnCalloutMarkerPacket msg) {
        CalloutMarkerRenderer.onMarkerReceived(
                msg.type,
                msg.senderUuid,
                msg.senderName,
                msg.action,
                msg.x,
                msg.y,
                msg.z,
                msg.durationMs
        );
    }
    
    public static void handleSyncDisabledKeybindsPacket(SyncDisabledKeybindsPacket msg) {
        DisabledKeybindsManager.setSyncedKeys(msg.disabledKeys);
    }
    
    /**
     * The audio file is looked up on the client from the sender's voice pack and action. That file
     * is then played for the sender at the packet's x, y, z position.
     */
    public static void handlePlayVoiceSoundPacket(PlayVoiceSoundPacket msg) {
        File audioFile = VoicePackManager.findActionFile(msg.voicePack, msg.action);
        VoiceAudioManager.playVoiceCallout3D(
                msg.senderUuid,
                msg.action,
                audioFile,
                msg.x,
                msg.y,
                msg.z
        );
    }
    
    /**
     * Hands the match summary to ClientEvents.handleMatchEnd: arena, map, mode, winner and the
     * player list.
     */
    public static void handleMatchEndPacket(MatchEndPacket msg) {
        ClientEvents.handleMatchEnd(msg.arenaName, msg.mapName, msg.modeName, msg.winnerName, msg.players);
    }
}
