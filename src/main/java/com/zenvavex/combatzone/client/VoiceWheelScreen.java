/*
 * Shows a radial menu of voice callouts while the voice wheel key is held, and sends the slice
 * under the cursor to the server as a TriggerVoiceCalloutPacket. Each render pass recomputes
 * hoveredIndex from the cursor's angle and distance, and triggerAndClose reads that field, so the
 * choice sent is the one hovered in the last frame drawn. Three handlers funnel into
 * triggerAndClose: m_86600_, m_7920_ and m_6348_. The triggered flag lets it run only once per
 * screen instance. A static trigger history and lockout timestamp throttle callouts across screen
 * instances, and the render pass reads the same lockout to show a countdown in the hub.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.zenvavex.combatzone.client.audio.VoiceAudioManager;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.TriggerVoiceCalloutPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public class VoiceWheelScreen extends Screen {

    /**
     * One wheel slice. The rimColor, bgBase and bgHover fields are packed ARGB ints, alpha in the
     * top byte.
     */
    public static class ActionEntry {
        public final String name;
        public final String line1;
        public final String line2;
        public final String icon;
        public final int rimColor;
        public final int bgBase;
        public final int bgHover;
        /**
         * Only three values change the hint color in m_88315_: "TEAM" gives §b, "INFO" gives §a,
         * and any other string falls through to §e.
         */
        public final String category;

        /**
         * Stores the arguments as given, with no null or range checks. The name is reused as the
         * packet payload, the base of the translation slug and the key passed to VoicePackManager.
         */
        public ActionEntry(String name, String line1, String line2, String icon, int rimColor, int bgBase, int bgHover, String category) {
            this.name = name; this.line1 = line1; this.line2 = line2; this.icon = icon;
            this.rimColor = rimColor; this.bgBase = bgBase; this.bgHover = bgHover; this.category = category;
        }
    }

    /**
     * Array order sets slice placement. Index 0 is centered straight up, and each later index sits
     * one step further clockwise, because screen y grows downward. Adding an entry narrows every
     * slice, since step is 2π divided by the length.
     */
    private static final ActionEntry[] ACTIONS = {
            new ActionEntry("Move Up",        "MOVE", "UP",       "▲▲", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM"),
            new ActionEntry("Hold Position",  "HOLD", "POSITION", "🛡", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM"),
            new ActionEntry("Fall Back",      "FALL", "BACK",     "▼▼", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM"),
            new ActionEntry("Cover Me",       "COVER","ME",       "⚔", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM"),

            new ActionEntry("Thanks",         "THANKS","",         "★", 0xFFEAB308, 0x44EAB308, 0x99EAB308, "CONFIRM"),
            new ActionEntry("No",             "NO",    "",         "✖", 0xFFEAB308, 0x44EAB308, 0x99EAB308, "CONFIRM"),
            new ActionEntry("Yes",            "YES",   "",         "✔", 0xFFEAB308, 0x44EAB308, 0x99EAB308, "CONFIRM"),

            new ActionEntry("Objective Here", "OBJECTIVE","HERE", "📍", 0xFF22C55E, 0x4416A34A, 0x9916A34A, "INFO"),
            new ActionEntry("Enemy Here",     "ENEMY", "HERE",    "⌖", 0xFF22C55E, 0x4416A34A, 0x9916A34A, "INFO"),

            new ActionEntry("Defend Here",    "DEFEND","HERE",    "⚑", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM"),
            new ActionEntry("Follow Me",      "FOLLOW","ME",      "👤➜", 0xFF0284C7, 0x440284C7, 0x990284C7, "TEAM")
    };

    // Client-side anti-spam state
    public static long clientLockoutUntil = 0;
    /**
     * Static, so it outlives any one screen and keeps counting across reopenings. It holds
     * millisecond timestamps of accepted triggers, and entries older than 5000 ms are pruned on
     * each trigger.
     */
    private static final java.util.List<Long> CLIENT_TRIGGER_HISTORY = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * A value of -1 means no slice, which covers the hub and the case where no slice matched. Only
     * m_88315_ and the key code 256 branch write this field.
     */
    private int hoveredIndex = -1;
    /**
     * Guards triggerAndClose against running again when several release paths fire for the same
     * press.
     */
    private boolean triggered = false;

    public VoiceWheelScreen() {
        super(Component.m_237115_("key.combat_zone.voice_wheel"));
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        super.m_86600_();
        VoiceAudioManager.tick();

        // This is the release check for key-up events the screen does not receive itself. It runs
        // even if the key handlers already triggered, and the triggered flag turns that second
        // call into a no-op.
        if (!ClientForgeEvents.isVoiceWheelKeyDown()) {
            triggerAndClose();
        }
    }

    private void triggerAndClose() {
        // The flag is set before any check, so a cancelled, locked-out or throttled attempt still
        // consumes the one trigger this screen allows.
        if (triggered) return;
        triggered = true;

        // Releasing over the hub leaves hoveredIndex at -1. That skips all checks and the packet,
        // and the method goes straight to the final m_91152_(null).
        if (hoveredIndex >= 0 && hoveredIndex < ACTIONS.length) {
            ActionEntry action = ACTIONS[hoveredIndex];
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            long now = System.currentTimeMillis();

            // Client-side anti-spam check
            if (now < clientLockoutUntil) {
                // Rounds the remaining time up to whole seconds: 1500 ms left gives
                // (1500+999)/1000 = 2, and exactly 1000 ms gives 1.
                long rem = (clientLockoutUntil - now + 999) / 1000;
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(Component.m_237110_("combat_zone.voice_wheel.spam_locked", rem), true);
                }
                net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                return;
            }

            // Keeps a sliding window of the last 5000 ms. The current attempt is added before the
            // size test, so the fifth trigger inside that window starts a 60000 ms lockout. That
            // fifth callout is not sent.
            CLIENT_TRIGGER_HISTORY.removeIf(t -> now - t > 5000);
            CLIENT_TRIGGER_HISTORY.add(now);
            if (CLIENT_TRIGGER_HISTORY.size() >= 5) {
                clientLockoutUntil = now + 60000;
                // Clearing the history means the count starts from zero once the lockout expires.
                CLIENT_TRIGGER_HISTORY.clear();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(Component.m_237110_("combat_zone.voice_wheel.spam_lockout", 60), false);
                }
                net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
                return;
            }

            // Without a block hit, the packet carries hasTarget false and zero coordinates.
            boolean hasTarget = false;
            double tx = 0, ty = 0, tz = 0;
            if (mc.f_91074_ != null && mc.f_91073_ != null) {
                net.minecraft.world.phys.Vec3 eye = mc.f_91074_.m_20299_(1.0f);
                net.minecraft.world.phys.Vec3 look = mc.f_91074_.m_20252_(1.0f);
                // The ray runs 64 units from the eye point along the look vector. Collider shapes
                // stop it and fluids are ignored, so water does not block it.
                net.minecraft.world.phys.Vec3 reach = eye.m_82549_(look.m_82490_(64.0));
                net.minecraft.world.phys.BlockHitResult bHit = mc.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(eye, reach, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, mc.f_91074_));
                if (bHit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                    net.minecraft.world.phys.Vec3 loc = bHit.m_82450_();
                    tx = loc.f_82479_; ty = loc.f_82480_; tz = loc.f_82481_;
                    hasTarget = true;
                }
            }

            PacketHandler.INSTANCE.sendToServer(new TriggerVoiceCalloutPacket(action.name, hasTarget, tx, ty, tz));
        }
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 clears the hover before ending, so a later triggerAndClose from any path
        // finds no slice and sends nothing.
        if (keyCode == 256) {
            hoveredIndex = -1;
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // This also fires on releasing an unrelated key while the wheel key is already up. It
        // covers the case where the wheel key's own release went unmatched.
        if (ClientForgeEvents.VOICE_WHEEL_KEY.m_90832_(keyCode, scanCode) || !ClientForgeEvents.isVoiceWheelKeyDown()) {
            triggerAndClose();
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A mouse-bound wheel key is matched by m_90830_ on the button. Any mouse release after
        // the key is up also triggers.
        if (ClientForgeEvents.VOICE_WHEEL_KEY.m_90830_(button) || !ClientForgeEvents.isVoiceWheelKeyDown()) {
            triggerAndClose();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;

        float availH = this.f_96544_ / 2.0f - 28.0f;
        float availW = this.f_96543_ / 2.0f - 20.0f;
        float maxR = Math.min(availW, availH);
        // The radius is the half-extent left after margins (20 px sideways, 28 px vertically),
        // clamped to 90..144. At 480x270, availH = 107 and availW = 220, so outer = 107 and inner
        // is about 37.45. On very short screens the floor of 90 wins over the margins.
        float outerRadius = Math.max(90.0f, Math.min(144.0f, maxR));
        float innerRadius = outerRadius * 0.35f;

        double dx = mouseX - centerX;
        double dy = mouseY - centerY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Uses atan2 in screen space with y down: a cursor straight above the center gives -π/2,
        // which matches baseAngle and selects slice 0.
        double mouseAngle = Math.atan2(dy, dx);

        int count = ACTIONS.length;
        double step = (2.0 * Math.PI) / count;
        double baseAngle = -Math.PI / 2.0;

        if (dist < innerRadius) {
            hoveredIndex = -1;
        } else {
            int found = -1;
            for (int i = 0; i < count; i++) {
                double sliceMid = baseAngle + i * step;
                // The difference is wrapped into [-π, π] before comparing with half a step. For
                // example, a cursor at angle π against slice 0 gives 1.5π, which wraps to -0.5π.
                // On an exact boundary two slices qualify, and the break keeps the lower index.
                double diff = normalizeAngle(mouseAngle - sliceMid);
                if (Math.abs(diff) <= step / 2.0) {
                    found = i;
                    break;
                }
            }
            hoveredIndex = found;
        }

        // 1. Overlay vignette
        graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x44000000, 0x88000000);

        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // 2. Draw filled sectors (polygon layers)
        for (int i = 0; i < count; i++) {
            ActionEntry entry = ACTIONS[i];
            boolean isHover = (i == hoveredIndex);

            double a1 = baseAngle + i * step - step / 2.0;
            double a2 = baseAngle + i * step + step / 2.0;

            int fillColor = isHover ? entry.bgHover : 0xAA0B132B;
            // Non-hovered slices all share one dark fill. bgBase is not read here.
            drawSector(matrix, centerX, centerY, innerRadius, outerRadius, a1, a2, fillColor);
        }

        // 3. Draw colored slice rims/strokes
        for (int i = 0; i < count; i++) {
            ActionEntry entry = ACTIONS[i];
            boolean isHover = (i == hoveredIndex);

            double a1 = baseAngle + i * step - step / 2.0;
            double a2 = baseAngle + i * step + step / 2.0;

            float thickness = isHover ? 4.5f : 2.5f;
            int rimCol = isHover ? 0xFFFFFFFF : entry.rimColor;

            // The rim is a thin sector drawn over the outer edge of the fill, so it must come
            // after step 2 to stay visible. Hover widens it from 2.5 to 4.5 px and turns it white.
            drawSector(matrix, centerX, centerY, outerRadius - thickness, outerRadius, a1, a2, rimCol);
        }

        // 4. Draw segment divider lines
        for (int i = 0; i < count; i++) {
            double a = baseAngle + i * step - step / 2.0;
            // The angle is each slice's start edge, so with count entries there are count dividers
            // and the last edge is covered by slice 0's start.
            drawRadialLine(matrix, centerX, centerY, innerRadius, outerRadius, a, 1.2f, 0x88020617);
        }

        // 5. Center Circle (Cancel Button hub)
        boolean centerHover = (dist < innerRadius);
        int hubBg = centerHover ? 0xDD_7F1D1D : 0xEE_090D16;
        int hubBorder = centerHover ? 0xFF_EF4444 : 0xFF0284C7;

        drawCircle(matrix, centerX, centerY, innerRadius, hubBg);
        // Hub border ring
        drawSector(matrix, centerX, centerY, innerRadius - 2.0f, innerRadius, 0, 2.0 * Math.PI, hubBorder);

        // Blending is turned off once the polygon passes end, before any text is drawn.
        RenderSystem.disableBlend();

        // The lockout display takes precedence over the cancel hint, even while the cursor is over
        // the hub.
        if (System.currentTimeMillis() < clientLockoutUntil) {
            long rem = (clientLockoutUntil - System.currentTimeMillis() + 999) / 1000;
            graphics.m_280137_(this.f_96547_, "§c🔒", centerX, centerY - 12, 0xFFFFFFFF);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.voice_wheel.center.locked"), centerX, centerY - 2, 0xFFEF4444);
            graphics.m_280137_(this.f_96547_, "§e" + rem + "s", centerX, centerY + 8, 0xFFEAB308);
        } else if (centerHover) {
            // Hovering cancel slot
            graphics.m_280137_(this.f_96547_, "§c✖", centerX, centerY - 9, 0xFFFFFFFF);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.voice_wheel.center.cancel"), centerX, centerY + 2, 0xFFFFFFFF);
        } else {
            // Default Tactical Wheel Title
            graphics.m_280137_(this.f_96547_, "§f💬", centerX, centerY - 12, 0xFFFFFFFF);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.voice_wheel.center.title1"), centerX, centerY - 2, 0xFF38BDF8);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.voice_wheel.center.title2"), centerX, centerY + 8, 0xFFFFFFFF);
        }

        // 6. Draw Sliced Labels & Icons dynamically
        float midR = (innerRadius + outerRadius) * 0.5f;
        // The width budget is the slice's arc length at the label radius, minus 10 px. With midR
        // about 72.2 and 11 slices, that is 2π·72.2/11 - 10, about 31.3 px.
        float maxLabelW = (float)((2.0 * Math.PI * midR) / (double)count) - 10.0f;

        for (int i = 0; i < count; i++) {
            ActionEntry entry = ACTIONS[i];
            boolean isHover = (i == hoveredIndex);

            double sliceMid = baseAngle + i * step;
            float itemX = (float)(centerX + Math.cos(sliceMid) * midR);
            float itemY = (float)(centerY + Math.sin(sliceMid) * midR);

            int textColor = isHover ? 0xFFFFFFFF : 0xFFE2E8F0;
            String prefix = isHover ? "§e§l" : "§f";

            // Labels come from translation keys built from the name, for example "Hold Position"
            // becomes hold_position. The layout branch below depends on whether the translated
            // second line is empty.
            String slug = entry.name.toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
            String l1 = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.voice.wheel." + slug + ".line1");
            String l2 = net.minecraft.client.resources.language.I18n.m_118938_("combat_zone.voice.wheel." + slug + ".line2");

            if (!l2.isEmpty()) {
                graphics.m_280137_(this.f_96547_, entry.icon, (int) itemX, (int) (itemY - 14.0f), isHover ? 0xFFFFFFFF : entry.rimColor);
                drawAutoScaledString(graphics, prefix + l1, itemX, itemY - 3.0f, textColor, maxLabelW);
                drawAutoScaledString(graphics, prefix + l2, itemX, itemY + 7.0f, textColor, maxLabelW);
            } else {
                graphics.m_280137_(this.f_96547_, entry.icon, (int) itemX, (int) (itemY - 10.0f), isHover ? 0xFFFFFFFF : entry.rimColor);
                drawAutoScaledString(graphics, prefix + l1, itemX, itemY + 1.0f, textColor, maxLabelW);
            }
        }

        // 7. Bottom Hint dynamic indicator line
        String keyName = ClientForgeEvents.VOICE_WHEEL_KEY.m_90863_().getString();
        Component hint;
        if (hoveredIndex >= 0 && hoveredIndex < count) {
            ActionEntry sel = ACTIONS[hoveredIndex];
            // The § prefixes are legacy formatting codes embedded in the string argument of the
            // hint component.
            String catCode = sel.category.equals("TEAM") ? "§b" : (sel.category.equals("INFO") ? "§a" : "§e");
            
            String actionLabel = net.minecraft.client.resources.language.I18n.m_118938_(com.zenvavex.combatzone.game.VoicePackManager.getActionTranslationKey(sel.name));
            hint = Component.m_237110_("combat_zone.voice_wheel.hint.selected", keyName, catCode + "§l«" + actionLabel + "»");
        } else {
            hint = Component.m_237110_("combat_zone.voice_wheel.hint.idle", keyName);
        }
        graphics.m_280653_(this.f_96547_, hint, centerX, this.f_96544_ - 24, 0xFFFFFFFF);
    }

    private void drawAutoScaledString(GuiGraphics graphics, String text, float x, float y, int color, float maxW) {
        int textW = this.f_96547_.m_92895_(text);
        // A non-positive budget skips scaling, which would otherwise give a zero or negative
        // scale. Text that already fits is drawn unscaled.
        if (textW <= maxW || maxW <= 0.0f) {
            graphics.m_280137_(this.f_96547_, text, (int) x, (int) y, color);
        } else {
            // The ratio shrinks the text to exactly fit: 60 px of text under a 40 px budget gives
            // 0.667. Translating first and then drawing at the origin keeps the anchor at (x, y)
            // under the scale. The push and pop keep the transform from leaking into later draws.
            float scale = maxW / (float) textW;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, y, 0.0f);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280137_(this.f_96547_, text, 0, 0, color);
            graphics.m_280168_().m_85849_();
        }
    }

    private static void drawSector(Matrix4f matrix, float cx, float cy, float rIn, float rOut, double a1, double a2, int argb) {
        // Unpacks the ARGB int into 0..1 floats. For 0x99EAB308, alpha is 0x99 = 153, which gives
        // 0.6.
        float a = (float)((argb >> 24) & 0xFF) / 255.0f;
        float r = (float)((argb >> 16) & 0xFF) / 255.0f;
        float g = (float)((argb >> 8) & 0xFF) / 255.0f;
        float b = (float)(argb & 0xFF) / 255.0f;

        // Uses about 16 segments per radian, with a minimum of 4. An 11-way slice of about 0.571
        // rad gets ceil(9.14) = 10 segments, and a full ring gets 101. Each segment boundary emits
        // an outer and an inner vertex, so the triangle strip zigzags between the two radii.
        int segments = Math.max(4, (int)Math.ceil(Math.abs(a2 - a1) * 16.0));
        var tesselator = Tesselator.m_85913_();
        var buffer = tesselator.m_85915_();
        buffer.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int i = 0; i <= segments; i++) {
            double angle = a1 + (a2 - a1) * ((double)i / (double)segments);
            float cos = (float)Math.cos(angle);
            float sin = (float)Math.sin(angle);
            buffer.m_252986_(matrix, cx + cos * rOut, cy + sin * rOut, 0).m_85950_(r, g, b, a).m_5752_();
            buffer.m_252986_(matrix, cx + cos * rIn, cy + sin * rIn, 0).m_85950_(r, g, b, a).m_5752_();
        }
        tesselator.m_85914_();
    }

    private static void drawCircle(Matrix4f matrix, float cx, float cy, float radius, int argb) {
        float a = (float)((argb >> 24) & 0xFF) / 255.0f;
        float r = (float)((argb >> 16) & 0xFF) / 255.0f;
        float g = (float)((argb >> 8) & 0xFF) / 255.0f;
        float b = (float)(argb & 0xFF) / 255.0f;

        // A fixed count of 40 segments. The loop runs to i = 40 inclusive, so the fan closes by
        // repeating the first rim vertex at angle 2π.
        int segments = 40;
        var tesselator = Tesselator.m_85913_();
        var buffer = tesselator.m_85915_();
        buffer.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(matrix, cx, cy, 0).m_85950_(r, g, b, a).m_5752_();
        for (int i = 0; i <= segments; i++) {
            double angle = 2.0 * Math.PI * (double)i / (double)segments;
            float x = cx + (float)Math.cos(angle) * radius;
            float y = cy + (float)Math.sin(angle) * radius;
            buffer.m_252986_(matrix, x, y, 0).m_85950_(r, g, b, a).m_5752_();
        }
        tesselator.m_85914_();
    }

    private static void drawRadialLine(Matrix4f matrix, float cx, float cy, float rIn, float rOut, double angle, float thickness, int argb) {
        // The line is drawn as a sector 0.8° wide in total, so its on-screen width grows with
        // radius. The thickness argument does not affect the result.
        float halfRad = (float)Math.toRadians(0.4);
        drawSector(matrix, cx, cy, rIn, rOut, angle - halfRad, angle + halfRad, argb);
    }

    /**
     * Adds or subtracts whole turns until the value lies in [-π, π]. The loops handle inputs
     * several turns out of range.
     */
    private static double normalizeAngle(double a) {
        while (a > Math.PI) a -= 2.0 * Math.PI;
        while (a < -Math.PI) a += 2.0 * Math.PI;
        return a;
    }
}
