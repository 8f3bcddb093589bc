/*
 * Keeps short-lived callout markers and draws them each frame as badges in the world that face the
 * camera. onMarkerReceived stores at most one marker per sender, either in a ground list at fixed
 * coordinates or in an overhead map that follows the sender's player entity. On each frame,
 * onRenderLevelStage drops expired markers and clears everything when the level is lost or the
 * dimension changes. It then passes both collections to the two render methods, which share
 * drawBadgeBackground, the action-keyed symbol, title and colour lookups, and the fade from
 * CalloutMarker.getAlpha. Both collections are concurrent types, so adds and removals while a
 * frame iterates them don't throw.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.zenvavex.combatzone.game.VoicePackManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "combat_zone", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CalloutMarkerRenderer {

    /**
     * One callout with its sender, its action and a lifetime timed from construction by the wall
     * clock. Type 0 is drawn at its x, y and z; type 1 ignores them and follows the sender's
     * entity.
     */
    public static class CalloutMarker {
        public final int type; // 0: Ground, 1: Overhead
        public final UUID senderUuid;
        public final String senderName;
        public final String action;
        public double x, y, z;
        public final long spawnTime;
        public final long durationMs;

        public CalloutMarker(int type, UUID senderUuid, String senderName, String action, double x, double y, double z, long durationMs) {
            this.type = type;
            this.senderUuid = senderUuid;
            this.senderName = senderName;
            this.action = action;
            this.x = x;
            this.y = y;
            this.z = z;
            this.spawnTime = System.currentTimeMillis();
            this.durationMs = durationMs;
        }

        /**
         * The test is strictly greater than, so a marker is still live at exactly durationMs
         * elapsed; getAlpha already returns 0 there and the renderers skip it.
         */
        public boolean isExpired() {
            return (System.currentTimeMillis() - spawnTime) > durationMs;
        }

        /**
         * Fade-out is tested before fade-in. With a 5000 ms duration, 100 ms elapsed gives 0.4,
         * 4000 ms elapsed leaves 1000 ms and gives about 0.667, and everything in between gives 1.
         * For durations under 1750 ms the fade-out branch takes over before the 250 ms fade-in
         * ends, so the alpha can jump; a zero or negative duration gives 0 at once.
         */
        public float getAlpha() {
            long elapsed = System.currentTimeMillis() - spawnTime;
            if (elapsed >= durationMs) return 0.0f;
            long remaining = durationMs - elapsed;
            final long FADE_OUT_MS = 1500; // 1.5 detik fade out
            final long FADE_IN_MS = 250;

            if (remaining < FADE_OUT_MS) {
                return (float) remaining / FADE_OUT_MS;
            }
            if (elapsed < FADE_IN_MS) {
                return (float) elapsed / FADE_IN_MS;
            }
            return 1.0f;
        }
    }

    /**
     * Ground markers, drawn at their stored coordinates; duplicates per sender are removed in
     * onMarkerReceived, not by a key.
     */
    private static final List<CalloutMarker> groundMarkers = new CopyOnWriteArrayList<>();
    /**
     * Overhead markers keyed by sender UUID, positioned above that sender's player entity on every
     * frame.
     */
    private static final Map<UUID, CalloutMarker> overheadMarkers = new ConcurrentHashMap<>();
    /**
     * Dimension id from the previous frame, used to detect a change; null after a reset or before
     * the first render.
     */
    private static String lastDimension = null;

    /**
     * Removes the sender's marker from both collections before adding, so each sender has at most
     * one marker of either kind, and a new ground callout replaces an earlier overhead one and
     * vice versa. A type other than 0 or 1 only clears the sender's existing marker.
     */
    public static void onMarkerReceived(int type, UUID senderUuid, String senderName, String action, double x, double y, double z, int durationMs) {
        groundMarkers.removeIf(m -> m.senderUuid.equals(senderUuid));
        overheadMarkers.remove(senderUuid);

        if (type == 0) {
            groundMarkers.add(new CalloutMarker(type, senderUuid, senderName, action, x, y, z, durationMs));
        } else if (type == 1) {
            overheadMarkers.put(senderUuid, new CalloutMarker(type, senderUuid, senderName, action, x, y, z, durationMs));
        }
    }

    /**
     * Called on a dimension change, when the level or player is missing, and by
     * ClientEvents.handleMatchEnd.
     */
    public static void clearAll() {
        groundMarkers.clear();
        overheadMarkers.clear();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Acts at one render stage only, so badges are drawn once per frame, after translucent
        // blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.m_91087_();
        // Without a level or local player, all markers and the dimension memory are dropped, so
        // markers don't outlive a disconnect.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clearAll();
            lastDimension = null;
            return;
        }

        String currentDim = mc.f_91073_.m_46472_().m_135782_().toString();
        // Clears markers when the dimension id differs from the last frame's; the first frame
        // after a reset only records the id.
        if (lastDimension != null && !lastDimension.equals(currentDim)) {
            clearAll();
        }
        lastDimension = currentDim;

        // Expiry is pruned here on each render rather than on a timer.
        groundMarkers.removeIf(CalloutMarker::isExpired);
        overheadMarkers.entrySet().removeIf(entry -> entry.getValue().isExpired());

        // Returns before reading camera or font state when there is nothing to draw.
        if (groundMarkers.isEmpty() && overheadMarkers.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.m_90583_();
        Quaternionf cameraOrientation = mc.m_91290_().m_253208_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        float partialTick = event.getPartialTick();

        // Ground badges are drawn first with depth testing off; the overhead pass then turns depth
        // testing back on itself.
        if (!groundMarkers.isEmpty()) {
            renderGroundMarkers(groundMarkers, poseStack, camPos, cameraOrientation, font, bufferSource);
        }

        if (!overheadMarkers.isEmpty()) {
            renderOverheadMarkers(overheadMarkers, mc, poseStack, camPos, cameraOrientation, font, bufferSource, partialTick);
        }
    }

    /**
     * Draws each live ground marker at its fixed position, visible through terrain because depth
     * testing and depth writes are off and the text uses the see-through mode. The depth state is
     * restored after the loop.
     */
    private static void renderGroundMarkers(List<CalloutMarker> markers, PoseStack poseStack, Vec3 camPos, Quaternionf cameraOrientation, Font font, MultiBufferSource.BufferSource bufferSource) {
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        for (CalloutMarker marker : markers) {
            float alpha = marker.getAlpha();
            // Skips markers below 1% opacity, which includes any past their duration.
            if (alpha <= 0.01f) continue;

            double dx = marker.x - camPos.f_82479_;
            // The anchor sits 0.35 above the stored y, and the offset is taken from the camera so
            // the pose works in camera-relative space.
            double dy = (marker.y + 0.35) - camPos.f_82480_;
            double dz = marker.z - camPos.f_82481_;

            // Scale example: at 10 blocks the raw value is 0.014 + 0.015 = 0.029; at 2 blocks
            // 0.017 is raised to 0.018; at 40 blocks 0.074 is capped at 0.060.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skala marker lapangan bertambah seiring jarak, dibatasi nilai min/maks
            float scale = Math.min(0.060f, Math.max(0.018f, 0.014f + (float) dist * 0.0015f));

            // The pose pushed here is translated, turned by the camera orientation and scaled with
            // negated x and y; it must be balanced by the pop at the end of the iteration.
            poseStack.m_85836_();
            poseStack.m_85837_(dx, dy, dz);
            poseStack.m_252781_(cameraOrientation);
            poseStack.m_85841_(-scale, -scale, scale);

            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            // Alpha example: at 0.5 opacity the text gets 127, the border 120 and the fill 105;
            // the mask keeps each one in 0 to 255.
            int alphaInt = (int)(alpha * 255.0f) & 0xFF;
            int bgAlpha = (int)(alpha * 210.0f) & 0xFF;
            int borderAlpha = (int)(alpha * 240.0f) & 0xFF;

            String symbol = getSymbol(marker.action);
            String title = getTitle(marker.action);
            int accentColor = getAccentColor(marker.action);

            // Packs the faded alpha into the top byte over a fixed RGB or the accent RGB; the
            // accent's own alpha byte is masked off.
            int bgColor = (bgAlpha << 24) | 0x0A0F1D;
            int borderColor = (borderAlpha << 24) | (accentColor & 0xFFFFFF);
            int textAlphaColor = (alphaInt << 24) | (accentColor & 0xFFFFFF);
            int subColor = (alphaInt << 24) | 0xE2E8F0;

            String line1 = symbol + " " + title;
            // Distance is rounded to whole blocks, e.g. 12.6 shows as 13.
            String line2 = ((int)Math.round(dist)) + "m • " + marker.senderName;

            int w1 = font.m_92895_(line1);
            int w2 = font.m_92895_(line2);
            // The box fits the wider line plus 6 units of padding on each side and spans -18 to 5,
            // so both text rows (at -15 and -4) sit inside and the pointer at 7 hangs just below.
            int maxW = Math.max(w1, w2);
            float x1 = -maxW / 2.0f - 6.0f;
            float x2 = maxW / 2.0f + 6.0f;
            float y1 = -18.0f;
            float y2 = 5.0f;

            // Depth state is re-applied before each badge rather than relying only on the setting
            // made before the loop.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            drawBadgeBackground(matrix, x1, y1, x2, y2, bgColor, borderColor);

            font.m_272077_(Component.m_237113_(line1), -w1 / 2.0f, -15.0f, textAlphaColor, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            font.m_272077_(Component.m_237113_(line2), -w2 / 2.0f, -4.0f, subColor, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);

            String pointer = "▼";
            int wp = font.m_92895_(pointer);
            font.m_272077_(Component.m_237113_(pointer), -wp / 2.0f, 7.0f, textAlphaColor, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);

            // Flushes this marker's text before the next iteration, so each badge's text is drawn
            // before the next badge's background.
            bufferSource.m_109911_();
            poseStack.m_85849_();
        }
        // Restores depth writes and testing for the rest of the frame.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
    }

    /**
     * Draws each live overhead marker above its sender's player, following the entity's
     * interpolated position. Unlike ground badges, it keeps depth testing on and uses normal text
     * mode, so the world can hide it, and it shows only the title row.
     */
    private static void renderOverheadMarkers(Map<UUID, CalloutMarker> markers, Minecraft mc, PoseStack poseStack, Vec3 camPos, Quaternionf cameraOrientation, Font font, MultiBufferSource.BufferSource bufferSource, float partialTick) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        for (Map.Entry<UUID, CalloutMarker> entry : markers.entrySet()) {
            CalloutMarker marker = entry.getValue();
            float alpha = marker.getAlpha();
            if (alpha <= 0.01f) continue;

            // Looks up the sender in the client level by UUID. A marker whose player is missing or
            // fails the next check is skipped for this frame but kept until it expires.
            Player targetPlayer = mc.f_91073_.m_46003_(marker.senderUuid);
            if (targetPlayer == null || !targetPlayer.m_6084_()) continue;
            // The local player's own badge is skipped when the check on the client options returns
            // true.
            if (targetPlayer.equals(mc.f_91074_) && mc.f_91066_.m_92176_().m_90612_()) continue;

            // Interpolates between the previous and current tick positions by the partial tick; y
            // is lifted by the entity's height value plus 0.55.
            double entX = Mth.m_14139_(partialTick, targetPlayer.f_19790_, targetPlayer.m_20185_());
            double entY = Mth.m_14139_(partialTick, targetPlayer.f_19791_, targetPlayer.m_20186_()) + targetPlayer.m_20206_() + 0.55;
            double entZ = Mth.m_14139_(partialTick, targetPlayer.f_19792_, targetPlayer.m_20189_());

            // Floating bobbing effect
            double bob = Math.sin((System.currentTimeMillis() % 2400L / 2400.0D) * Math.PI * 2.0D) * 0.04;
            // The bob repeats every 2400 ms with an amplitude of 0.04 blocks; for example, 600 ms
            // into the cycle it adds the full 0.04.
            entY += bob;

            double dx = entX - camPos.f_82479_;
            double dy = entY - camPos.f_82480_;
            double dz = entZ - camPos.f_82481_;

            // Scale example: at 10 blocks 0.014 + 0.012 = 0.026; at 1 block 0.0152 is raised to
            // 0.016; at 30 blocks 0.05 is capped at 0.045.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skala marker kepala (overhead) lebih kecil dari marker lapangan
            float scale = Math.min(0.045f, Math.max(0.016f, 0.014f + (float) dist * 0.0012f));

            poseStack.m_85836_();
            poseStack.m_85837_(dx, dy, dz);
            poseStack.m_252781_(cameraOrientation);
            poseStack.m_85841_(-scale, -scale, scale);

            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            int alphaInt = (int)(alpha * 255.0f) & 0xFF;
            int bgAlpha = (int)(alpha * 210.0f) & 0xFF;
            int borderAlpha = (int)(alpha * 240.0f) & 0xFF;

            String symbol = getSymbol(marker.action);
            String title = getTitle(marker.action);
            int accentColor = getAccentColor(marker.action);

            int bgColor = (bgAlpha << 24) | 0x0A0F1D;
            int borderColor = (borderAlpha << 24) | (accentColor & 0xFFFFFF);
            int textAlphaColor = (alphaInt << 24) | (accentColor & 0xFFFFFF);

            String line1 = symbol + " " + title;
            int w1 = font.m_92895_(line1);
            // A single-row box 12 units wider than the title, from -8 to 4, with the title at -5
            // and the pointer at 6 just below it.
            float x1 = -w1 / 2.0f - 6.0f;
            float x2 = w1 / 2.0f + 6.0f;
            float y1 = -8.0f;
            float y2 = 4.0f;

            drawBadgeBackground(matrix, x1, y1, x2, y2, bgColor, borderColor);

            font.m_272077_(Component.m_237113_(line1), -w1 / 2.0f, -5.0f, textAlphaColor, false, matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);

            // Pointer segitiga di bawah badge
            String pointer = "▼";
            int wp = font.m_92895_(pointer);
            font.m_272077_(Component.m_237113_(pointer), -wp / 2.0f, 6.0f, textAlphaColor, false, matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);

            // Flushes this badge's text before the pose is popped and the next badge begins.
            bufferSource.m_109911_();
            poseStack.m_85849_();
        }
    }

    /**
     * Draws a filled rectangle and then a border one unit thick, each as its own tessellator batch
     * with blending on. Both colours are unpacked from ARGB ints into floats from 0 to 1. The fill
     * uses z 0.01 and the border z 0.005, so the two layers don't share one depth.
     */
    private static void drawBadgeBackground(Matrix4f matrix, float x1, float y1, float x2, float y2, int bgColor, int borderColor) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();

        // Gambar background
        BufferBuilder buffer = tesselator.m_85915_();
        float a = (float)((bgColor >> 24) & 0xFF) / 255.0f;
        float r = (float)((bgColor >> 16) & 0xFF) / 255.0f;
        float g = (float)((bgColor >> 8) & 0xFF) / 255.0f;
        float b = (float)(bgColor & 0xFF) / 255.0f;

        // Vertices go in the order x1,y2 then x2,y2 then x2,y1 then x1,y1; the border quads keep
        // this winding.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(matrix, x1, y2, 0.01f).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x2, y2, 0.01f).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x2, y1, 0.01f).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x1, y1, 0.01f).m_85950_(r, g, b, a).m_5752_();
        tesselator.m_85914_();

        // Gambar border (4 sisi kotak tipis)
        float ba = (float)((borderColor >> 24) & 0xFF) / 255.0f;
        float br = (float)((borderColor >> 16) & 0xFF) / 255.0f;
        float bg = (float)((borderColor >> 8) & 0xFF) / 255.0f;
        float bb = (float)(borderColor & 0xFF) / 255.0f;

        // The four strips lie along the inside edges of the box, so the border never widens the
        // badge.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Atas
        buffer.m_252986_(matrix, x1, y1 + 1.0f, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y1 + 1.0f, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x1, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        // Bawah
        buffer.m_252986_(matrix, x1, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y2 - 1.0f, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x1, y2 - 1.0f, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        // Kiri
        buffer.m_252986_(matrix, x1, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x1 + 1.0f, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x1 + 1.0f, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x1, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        // Kanan
        buffer.m_252986_(matrix, x2 - 1.0f, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y2, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        buffer.m_252986_(matrix, x2 - 1.0f, y1, 0.005f).m_85950_(br, bg, bb, ba).m_5752_();
        tesselator.m_85914_();
    }

    /**
     * Matches substrings of the lower-cased action and returns on the first hit, so the order
     * decides ties: an action containing both "enemy" and "no" gets the enemy symbol. Null and
     * unmatched actions get defaults.
     */
    private static String getSymbol(String action) {
        if (action == null) return "⌖";
        String a = action.toLowerCase();
        if (a.contains("enemy")) return "⌖";
        if (a.contains("objective")) return "📍";
        if (a.contains("hold")) return "🛡";
        if (a.contains("defend")) return "⚑";
        if (a.contains("follow")) return "👤➜";
        if (a.contains("move")) return "▲▲";
        if (a.contains("fall")) return "▼▼";
        if (a.contains("cover")) return "⚔";
        if (a.contains("yes")) return "✔";
        if (a.contains("no")) return "✖";
        if (a.contains("thanks")) return "★";
        return "★";
    }

    /**
     * Gets a translation key for the action from VoicePackManager and upper-cases the translated
     * text when that key exists; otherwise it upper-cases the raw action. A null action returns
     * the ping translation without upper-casing.
     */
    private static String getTitle(String action) {
        if (action == null) return I18n.m_118938_("combat_zone.voice.callout.ping");
        String key = VoicePackManager.getActionTranslationKey(action);
        if (I18n.m_118936_(key)) {
            return I18n.m_118938_(key).toUpperCase();
        }
        return action.toUpperCase();
    }

    /**
     * Follows the same substring order as getSymbol, so symbol and colour agree for an action;
     * callers discard the alpha byte returned here.
     */
    private static int getAccentColor(String action) {
        if (action == null) return 0xFF38BDF8;
        String a = action.toLowerCase();
        if (a.contains("enemy")) return 0xFFEF4444;
        if (a.contains("objective")) return 0xFF10B981;
        if (a.contains("hold")) return 0xFF0284C7;
        if (a.contains("defend")) return 0xFFF59E0B;
        if (a.contains("follow")) return 0xFF06B6D4;
        if (a.contains("move")) return 0xFF10B981;
        if (a.contains("fall")) return 0xFFF59E0B;
        if (a.contains("cover")) return 0xFF818CF8;
        if (a.contains("yes")) return 0xFF22C55E;
        if (a.contains("no")) return 0xFFEF4444;
        if (a.contains("thanks")) return 0xFFEAB308;
        return 0xFF38BDF8;
    }
}
