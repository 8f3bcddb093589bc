/*
 * Shows a one-at-a-time match intro held entirely in static state. trigger stores the packet's
 * mode and entries, stamps the start time and sizes the total length from the entry count. render
 * is called every frame: it derives the elapsed time from that stamp, fades the whole overlay in
 * and out, and reveals one card per entry on a fixed schedule, playing a sound step for each card.
 * A start time of zero means idle, and stop and render's timeout both reset it to zero. The delays
 * in calculateIntroDurationMs must stay equal to those in render, or the cards and the fade-out
 * drift apart.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.network.MatchIntroPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Cinematic match intro that reveals the entries one card at a time with sound steps.
 */
public class VariatorIntroOverlay {
    private static String currentArena = "";
    private static String currentMode = "";
    private static List<MatchIntroPacket.Entry> currentEntries = new ArrayList<>();

    private static long introStartTime = 0L;
    private static long introDurationMs = 5000L;
    /**
     * Highest card index whose sound has already played; -1 means none, so card 0 still sounds
     * after a new trigger.
     */
    private static int lastSoundIndex = -1;

    /** Total längd: sista kortets pop-animation, hålltid och uttoning. */
    public static long calculateIntroDurationMs(int count) {
        // A count of zero or less is timed as one card. For 3 entries: 350 + 2*500 + 220 = 1570 ms
        // until the last pop ends, then + 3500 + 450 = 5520 ms in total.
        int n = Math.max(1, count);
        long baseDelay = 350L;
        long stepDelay = 500L;
        long popDuration = 220L;
        long animFinishedMs = baseDelay + (n - 1) * stepDelay + popDuration;
        long holdDuration = 3500L;
        long fadeOutDuration = 450L;
        return animFinishedMs + holdDuration + fadeOutDuration;
    }

    public static void trigger(MatchIntroPacket msg) {
        currentArena = msg.arenaName;
        currentMode = msg.mode;
        // A null list becomes empty, so the size() calls here and in render cannot fail.
        currentEntries = msg.entries != null ? msg.entries : new ArrayList<>();
        introStartTime = System.currentTimeMillis();
        introDurationMs = calculateIntroDurationMs(currentEntries.size());
        lastSoundIndex = -1;

        // Stäng eventuellt öppet fönster vid start
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            mc.m_91152_(null);
        }

        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12208_.m_203334_(), 1.0f, 0.6f);
        }
    }

    public static boolean isIntroActive() {
        // Only reads the clock and does not clear the start time; render does that once the time
        // has run out.
        return introStartTime > 0 && (System.currentTimeMillis() - introStartTime) < introDurationMs;
    }

    /** Avbryter introt direkt. */
    public static void stop() {
        introStartTime = 0L;
    }

    public static void render(GuiGraphics graphics, int width, int height, float partialTicks) {
        if (introStartTime <= 0L) return;

        long elapsed = System.currentTimeMillis() - introStartTime;
        // Clearing the stamp once the time is up makes every later frame leave at the first check.
        if (elapsed >= introDurationMs) {
            introStartTime = 0L;
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player, because the card sounds are played through it.
        if (mc.f_91074_ == null) return;

        float globalAlpha;
        // Fades in over the first 300 ms and out over the last 450 ms, which matches
        // fadeOutDuration. With a duration of 5520 and elapsed = 5295, alpha = 225/450 = 0.5.
        if (elapsed < 300) {
            globalAlpha = elapsed / 300f;
        } else if (elapsed > (introDurationMs - 450)) {
            globalAlpha = (introDurationMs - elapsed) / 450f;
        } else {
            globalAlpha = 1.0f;
        }
        globalAlpha = Math.max(0f, Math.min(1f, globalAlpha));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // High-contrast deep space bg
        int bgAlpha = (int)(235 * globalAlpha);
        // The fade alpha goes into the top byte of each ARGB colour, over a fixed RGB value.
        graphics.m_280509_(0, 0, width, height, (bgAlpha << 24) | 0x050810);

        // Cinematic bars with amber edge lines
        int barHeight = Math.max(26, height / 10);
        int barAlpha = (int)(255 * globalAlpha);
        graphics.m_280509_(0, 0, width, barHeight, barAlpha << 24);
        graphics.m_280509_(0, height - barHeight, width, height, barAlpha << 24);
        
        int lineAlpha = (int)(240 * globalAlpha);
        int amberColor = (lineAlpha << 24) | 0xF59E0B;
        graphics.m_280509_(0, barHeight - 1, width, barHeight, amberColor);
        graphics.m_280509_(0, height - barHeight, width, height - barHeight + 1, amberColor);

        // Large Header Title
        String modeDisplay = getModeDisplayName(currentMode);
        int textAlpha = (int)(255 * globalAlpha);
        int textColor = (textAlpha << 24) | 0xFFFFFF;
        
        graphics.m_280653_(mc.f_91062_, Component.m_237110_("combat_zone.intro.header", modeDisplay.toUpperCase()), width / 2, barHeight + 14, textColor);
        graphics.m_280653_(mc.f_91062_, Component.m_237115_("combat_zone.intro.subheader"), width / 2, barHeight + 26, (textAlpha << 24) | 0xAAAAAA);

        // Reveal Cards with Scale Animation
        int n = currentEntries.size();
        // With no entries only the header is drawn, and the shader colour reset at the end is
        // skipped.
        if (n == 0) return;
        
        int cardW = n <= 3 ? 96 : 90;
        int cardH = 88;
        int gap = n <= 3 ? 14 : 8;
        
        // If the row does not fit inside 8 px margins, the gap shrinks to 6 and the width is
        // shared out, with a floor of 70 px, so very many cards can still overflow. Width 400 with
        // n = 5: 5*90 + 4*8 = 482 > 384, so cardW = max(70, (384 - 24)/5) = 72.
        if (n * cardW + (n - 1) * gap > width - 16) {
            gap = 6;
            cardW = Math.max(70, (width - 16 - (n - 1) * gap) / n);
        }
        
        int totalW = n * cardW + (n - 1) * gap;
        int startX = (width - totalW) / 2;
        int centerY = (height - cardH) / 2 + 10;

        long baseDelay = 350L;
        long stepDelay = 500L;

        for (int i = 0; i < n; i++) {
            // Card i appears at 350 + 500*i ms, which is the same schedule
            // calculateIntroDurationMs uses.
            long entryStart = baseDelay + i * stepDelay;
            if (elapsed < entryStart) continue;

            long cardElapsed = elapsed - entryStart;
            float popProgress = Math.min(1.0f, cardElapsed / 220f);
            
            // Each card sounds once. Because the loop runs in ascending order, a frame that skips
            // past several start times plays all of their sounds in that same frame.
            if (lastSoundIndex < i) {
                lastSoundIndex = i;
                // Pitch rises 0.08 per card: card 0 gets 0.85 and card 3 gets 1.09.
                float pitch = 0.85f + (i * 0.08f);
                mc.f_91074_.m_5496_(SoundEvents.f_12208_.m_203334_(), 1.0f, pitch);
                mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.5f, 1.2f);
            }

            // Apply Elastic Scale (shrink past 1.0f, settle to 1.0f)
            float scale;
            // At progress 0.35 the scale is 1.35 - 0.5*0.4 = 1.15. It bottoms out at 0.95 at
            // progress 0.7 and reaches exactly 1.0 at progress 1.
            if (popProgress < 0.7f) {
                // Shrink from 1.35 to 0.95 (undershoot)
                scale = 1.35f - (popProgress / 0.7f) * 0.4f;
            } else {
                // Settle back to 1.0 (from 0.95 to 1.0)
                scale = 0.95f + ((popProgress - 0.7f) / 0.3f) * 0.05f;
            }
            
            // The card is fully opaque at two thirds of the 220 ms pop (about 147 ms), then
            // follows the global fade.
            float cardAlpha = Math.min(1.0f, popProgress * 1.5f) * globalAlpha;
            int cAlphaInt = (int)(cardAlpha * 255);

            int x = startX + i * (cardW + gap);
            int cx = x + cardW / 2;
            int cy = centerY + cardH / 2;

            // Every draw call up to the matching pop after the subtitle is scaled about the card
            // centre by the translate, scale, translate-back sequence.
            graphics.m_280168_().m_85836_();
            // Scale around card center
            graphics.m_280168_().m_252880_(cx, cy, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            graphics.m_280168_().m_252880_(-cx, -cy, 0);
            
            // Dark metal card
            int cardBg = ((Math.min(240, (int)(cardAlpha * 240))) << 24) | 0x0F172A;
            int cardBorder = (cAlphaInt << 24) | 0xF59E0B;
            
            graphics.m_280509_(x, centerY, x + cardW, centerY + cardH, cardBg);
            graphics.m_280637_(x, centerY, cardW, cardH, cardBorder);
            
            // Add glowing top accent
            graphics.m_280509_(x + 2, centerY + 2, x + cardW - 2, centerY + 4, (cAlphaInt << 24) | 0xF59E0B);

            // Draw Item Icon
            MatchIntroPacket.Entry entry = currentEntries.get(i);
            VoteScreen.drawIcon(graphics, entry.iconId, x + (cardW - 34) / 2, centerY + 10, 34);

            // Draw Title with auto-fit (Centered)
            String resolvedTitle = entry.title.getString();
            // The width is measured with the bold code so that it matches the bold text actually
            // drawn. Title width 120 on a 96 px card gives a limit of 86 and a scale of about
            // 0.72.
            int titleW = mc.f_91062_.m_92895_("§l" + resolvedTitle);
            int maxTitleW = cardW - 10;
            if (titleW > maxTitleW) {
                float titleScale = (float) maxTitleW / (float) titleW;
                graphics.m_280168_().m_85836_();
                // The pose is moved to the text anchor before scaling, so the text is drawn
                // centred at 0,0 and shrinks about its own centre rather than the screen origin.
                graphics.m_280168_().m_252880_(cx, centerY + 49, 0);
                graphics.m_280168_().m_85841_(titleScale, titleScale, 1f);
                graphics.m_280137_(mc.f_91062_, "§f§l" + resolvedTitle, 0, 0, (cAlphaInt << 24) | 0xFFFFFF);
                graphics.m_280168_().m_85849_();
            } else {
                graphics.m_280137_(mc.f_91062_, "§f§l" + resolvedTitle, cx, centerY + 49, (cAlphaInt << 24) | 0xFFFFFF);
            }

            // Draw Subtitle with auto-fit (Centered)
            String resolvedSub = entry.subtitle.getString();
            int subW = mc.f_91062_.m_92895_(resolvedSub);
            int maxSubW = cardW - 10;
            if (subW > maxSubW) {
                float textScale = (float) maxSubW / (float) subW;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(cx, centerY + 63, 0);
                graphics.m_280168_().m_85841_(textScale, textScale, 1f);
                graphics.m_280137_(mc.f_91062_, "§7" + resolvedSub, 0, 0, (cAlphaInt << 24) | 0x999999);
                graphics.m_280168_().m_85849_();
            } else {
                graphics.m_280137_(mc.f_91062_, "§7" + resolvedSub, cx, centerY + 63, (cAlphaInt << 24) | 0x999999);
            }
            graphics.m_280168_().m_85849_();
        }

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * A null mode gives the fallback key. Known codes match case-insensitively, DM and DEATHMATCH
     * share one key, and any other value is shown as received.
     */
    private static String getModeDisplayName(String mode) {
        if (mode == null) return I18n.m_118938_("combat_zone.intro.mode_fallback");
        switch (mode.toUpperCase()) {
            case "KC": return I18n.m_118938_("combat_zone.mode_kc");
            case "TDM": return I18n.m_118938_("combat_zone.mode_tdm");
            case "DM":
            case "DEATHMATCH": return I18n.m_118938_("combat_zone.mode_dm");
            case "ARMS_RACE": return I18n.m_118938_("combat_zone.mode_arms_race");
            case "GUNGAME": return I18n.m_118938_("combat_zone.mode_gungame");
            case "VILLAGE_DEFENSE": return I18n.m_118938_("combat_zone.mode_village_defense");
            default: return mode;
        }
    }
}
