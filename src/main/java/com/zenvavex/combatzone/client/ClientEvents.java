/*
 * Wires up client-side hooks: mod-bus handlers enqueue keybind setup and register the HUD overlay
 * and two key mappings. The nested ForgeEvents class handles game-bus events: it forwards world
 * join and leave, runs per-tick audio updates, opens the achievement and voice-wheel screens from
 * key input, hides overlays during the intro or in an arena, and replaces the advancements screen.
 * handleMatchEnd resets callout and vote state before showing the match results.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.client.audio.VoiceAudioManager;
import com.zenvavex.combatzone.client.keybinds.DisabledKeybindsManager;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.MatchEndPacket;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientEvents {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Uses enqueueWork so init runs on the main thread after setup instead of on the loading
        // thread.
        event.enqueueWork(DisabledKeybindsManager::init);
    }

    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("hud_overlay", CodOverlay.HUD_OVERLAY);
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ClientForgeEvents.VOICE_WHEEL_KEY);
        event.register(ClientForgeEvents.ACHIEVEMENT_KEY);
    }

    /**
     * Clears callout markers and vote state before opening the results screen, so nothing from the
     * finished match carries over.
     */
    public static void handleMatchEnd(String arena, String map, String mode, String winner, List<MatchEndPacket.PlayerSummary> players) {
        CalloutMarkerRenderer.clearAll();
        VoteScreen.resetState();
        Minecraft.m_91087_().m_91152_(new MatchEndScreen(arena, map, mode, winner, players));
    }

    /**
     * Game-bus handlers need their own subscriber, because the outer class listens on the mod bus.
     */
    @Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class ForgeEvents {
        private static Field allMessagesField = null;

        @SubscribeEvent
        public static void onPlayerLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
            DisabledKeybindsManager.onWorldJoin();
        }

        @SubscribeEvent
        public static void onPlayerLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            DisabledKeybindsManager.onWorldLeave();
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs once per tick in the end phase, and only while a level is loaded.
            if (event.phase == TickEvent.Phase.END) {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91073_ != null) {
                    SoundtrackHandler.tick();
                    VoiceAudioManager.tick();

                    // Drains every queued press of the achievement key so presses don't pile up;
                    // the screen opens only when no other screen is shown.
                    while (ClientForgeEvents.ACHIEVEMENT_KEY.m_90859_()) {
                        if (mc.f_91080_ == null) {
                            mc.m_91152_(new AchievementScreen());
                        }
                    }

                    // The voice wheel opens only with no screen open and a player present. During
                    // a spam lockout the remaining time is shown instead, rounded up to whole
                    // seconds: 1200 ms left shows 2, and exactly 1000 ms shows 1.
                    if (ClientForgeEvents.isVoiceWheelKeyDown()) {
                        if (mc.f_91080_ == null && mc.f_91074_ != null && !mc.m_91104_()) {
                            long now = System.currentTimeMillis();
                            if (now < VoiceWheelScreen.clientLockoutUntil) {
                                long rem = ((VoiceWheelScreen.clientLockoutUntil - now) + 999) / 1000;
                                mc.f_91074_.m_5661_(Component.m_237110_("combat_zone.voice_wheel.spam_locked", new Object[]{rem}), true);
                            } else {
                                mc.m_91152_(new VoiceWheelScreen());
                            }
                        }
                    }
                }
            }
        }

        @SubscribeEvent
        public static void onRenderGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
            // While the intro is active every overlay is cancelled, and onRenderGuiPost draws the
            // intro in their place.
            if (VariatorIntroOverlay.isIntroActive()) {
                event.setCanceled(true);
                return;
            }
            if (GameManager.isClientInArena()) {
                // In an arena, only the player-list overlay is hidden.
                if (event.getOverlay().equals(VanillaGuiOverlay.PLAYER_LIST.type())) {
                    event.setCanceled(true);
                }
            }
        }

        @SubscribeEvent
        public static void onRenderGuiPost(RenderGuiEvent.Post event) {
            if (VariatorIntroOverlay.isIntroActive()) {
                VariatorIntroOverlay.render(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_(), event.getPartialTick());
            }
        }

        @SubscribeEvent
        public static void onScreenOpening(ScreenEvent.Opening event) {
            // Swaps in AchievementScreen whenever the advancements screen is about to open.
            if (event.getScreen() instanceof AdvancementsScreen) {
                event.setNewScreen(new AchievementScreen());
            }
        }
    }
}
