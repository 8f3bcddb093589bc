/*
 * Exercises the client HUD and render hooks through the console host, with op Ann as the local
 * player. A shared Gun Game arena "gg" is set up once with a box and two spawn points. Tests drive
 * matches with host lines and read what the HUD drew via Host.HOST.hud(). Name-tag and in-world
 * render events are posted on the Forge bus, then their result or the font's recorded in-world
 * text is inspected. Toasts are rendered into a fresh GuiGraphics so their text can be captured,
 * and the soundtrack test polls the client player's received messages.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zenvavex.combatzone.client.*;
import com.zenvavex.combatzone.network.*;
import java.util.List;
import net.minecraft.client.*;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.*;

/** Job 28: the HUD overlay, match intro, achievement toast, callout markers, name tags, soundtrack. */
class HudTest {
    /**
     * The shared client instance; its toast manager, options and font are read directly by the
     * tests.
     */
    static final Minecraft MC = Minecraft.m_91087_();

    /** Ann (op) is the local client player; a Gun Game arena "gg" (no kit menu, no spawn protection). */
    @BeforeAll
    static void setUp() {
        // The arena box runs from 100,64,100 to 120,70,120, and both spawn points lie inside it at
        // 105,65,105 and 115,65,115.
        Host.run("login Ann op", "login Bob", "tp Ann 0 64 0", "Ann /cz lobby", "tp Ann 100 64 100", "Ann /cz create gungame gg 1 8",
                "Ann /cz pos1 gg", "tp Ann 120 70 120", "Ann /cz pos2 gg", "tp Ann 105 65 105", "Ann /cz spawnpoint gg",
                "tp Ann 115 65 115", "Ann /cz spawnpoint gg");
    }

    /**
     * Posts the event as if Forge were about to draw this player's name tag, then returns it so
     * tests can read the result and the changed content.
     */
    static RenderNameTagEvent nameTag(String name) {
        RenderNameTagEvent e = new RenderNameTagEvent(Host.player(name), Component.m_237113_(name));
        MinecraftForge.EVENT_BUS.post(e);
        return e;
    }

    @Test
    void matchHudCountdownIntroKillFeedToastAndTabList() throws Exception {
        Host.run("Ann /cz join gg_GUNGAME", "Bob /cz join gg_GUNGAME");
        assertTrue(Host.HOST.hud().containsAll(List.of("20 ❤", "00:00", "#1", "#2")), "modern hotbar, match HUD");
        // After 200 ticks the lobby countdown reads 40 on the client.
        Host.run("tick 200");
        assertTrue(Host.HOST.hud().contains("40"), "the lobby countdown, synced to the client");
        Host.run("tick 1000");
        List<String> intro = Host.HOST.hud();
        assertTrue(intro.contains("combat_zone.intro.header[COMBAT_ZONE.MODE_GUNGAME]") && !intro.contains("20 ❤"), intro::toString);
        // Polls every 100 ms for at most 15 seconds until the intro ends, so the name-tag check
        // runs during normal play.
        for (int i = 0; i < 150 && VariatorIntroOverlay.isIntroActive(); i++) Thread.sleep(100);
        assertEquals(Event.Result.DENY, nameTag("Bob").getResult(), "no enemy name tags in an arena");

        Host.run("kill Bob Ann");
        List<String> h = Host.HOST.hud();
        // The timer must have moved past 00:00 while staying under ten minutes, matching a pattern
        // such as 01:23.
        assertTrue(h.stream().anyMatch(s -> s.matches("0\\d:\\d\\d") && !s.equals("00:00")), "match timer");
        assertTrue(h.stream().anyMatch(s -> s.startsWith("Ann [") && s.endsWith("] Bob")), "kill feed");
        assertTrue(h.containsAll(List.of("combat_zone.hud.eliminated ", "Bob")), h::toString);
        // A fresh GuiGraphics records only what the toast draws, so the header is its first drawn
        // text.
        GuiGraphics g = new GuiGraphics();
        MC.m_91300_().render(g, System.currentTimeMillis());
        assertInstanceOf(AchievementToast.class, MC.m_91300_().toasts.get(0));
        assertTrue(g.drawnText.get(0).startsWith("combat_zone.achievement.toast.header"), g.drawnText::toString);

        // Holds the key mapping down only while one HUD frame is captured, and releases it before
        // asserting so a failure does not leave it pressed.
        MC.f_91066_.f_92099_.m_7249_(true);
        h = Host.HOST.hud();
        MC.f_91066_.f_92099_.m_7249_(false);
        assertTrue(h.containsAll(List.of("combat_zone.tab.kills", "Ann", "Bob")), "tab list " + h);
        Host.run("Ann /cz leave", "Bob /cz leave");
        // The 00:00 timer is part of the match HUD only, so it disappears once both players leave.
        assertFalse(Host.HOST.hud().contains("00:00"), "no match HUD outside arenas");
    }

    @Test
    void lobbyNameTagCarriesTheRank() {
        RenderNameTagEvent e = nameTag("Bob");
        assertNotEquals(Event.Result.DENY, e.getResult());
        // Outside an arena the tag is not denied but rewritten into a rank prefix with the level,
        // followed by the name.
        assertTrue(e.getContent().getString().matches("§8\\[.*Lv\\.1 .*§8] Bob"), e.getContent().getString());
    }

    @Test
    void calloutMarkerDrawnInTheWorld() {
        Host.run("tp Ann 0 64 0");
        // Ann is moved back to the origin before the callout packet goes to the server, so the
        // marker is placed near her.
        PacketHandler.INSTANCE.sendToServer(new TriggerVoiceCalloutPacket("Enemy Here"));
        // Cleared just before the render event, so only the text drawn for this frame is checked.
        MC.f_91062_.drawnInWorld.clear();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), 0, new Camera()));
        assertTrue(MC.f_91062_.drawnInWorld.contains("⌖ ENEMY HERE"), MC.f_91062_.drawnInWorld::toString);
        // The second marker line ends with a distance in metres and the caller's name.
        assertTrue(MC.f_91062_.drawnInWorld.stream().anyMatch(s -> s.endsWith("m • Ann")));
    }

    @Test
    void missingSoundtrackIsReported() throws Exception {
        Host.run("Ann /cz create dm tune 1 8", "Ann /cz soundtrack tune theme.wav", "Ann /cz join tune_DM");
        // The expected message holds the absolute path under config/combat_zone/music where the
        // file was looked up.
        String want = "combat_zone.soundtrack.not_found[" + Host.CONFIG.resolve("combat_zone/music/theme.wav") + "]";
        // Polls every 50 ms for up to 2.5 seconds, because the not_found report reaches the client
        // asynchronously.
        for (int i = 0; i < 50 && MC.f_91074_.received.stream().noneMatch(o -> o instanceof Component c && c.getString().contains("not_found")); i++) Thread.sleep(50);
        // Ann leaves before the assertion, so she is out of the arena even when the check fails.
        Host.run("Ann /cz leave");
        assertTrue(MC.f_91074_.received.stream().anyMatch(o -> o instanceof Component c && c.getString().equals(want)), MC.f_91074_.received::toString);
    }
}
