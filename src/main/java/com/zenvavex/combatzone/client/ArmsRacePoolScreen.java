/*
 * Shows a pool of weapons, given as NBT strings, as a numbered, scrollable grid of slots inside a
 * centred panel, with a banner that describes the slot under the mouse. The constructor decodes
 * every string once into cachedStacks, and the render method then works out the panel layout again
 * on each frame from the screen size. The scroll and click handlers repeat parts of that layout
 * arithmetic, so a size changed in one place must be changed in the others too. With
 * isMatchStarting set, a deadline fixed at construction blocks closing until it passes, and
 * rendering then closes the screen by itself; otherwise a close button or key closes it at any
 * time.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.config.CombatZoneConfig;
import com.zenvavex.combatzone.game.GameData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Full-screen reveal of an Arms Race weapon pool.
 */
public class ArmsRacePoolScreen extends Screen {

    /**
     * The list as passed in, or a new empty list when null was given.
     */
    private final List<String> weaponNbts;
    /**
     * Holds one entry per weaponNbts entry, in the same order, so index i is tier i + 1 and the
     * last index is the final tier.
     */
    private final List<ItemStack> cachedStacks;
    private final int poolIndex;
    private final int totalPools;

    /** Scroll offset in pixels for the item grid. */
    private int scrollOffset = 0;

    /**
     * Absolute wall-clock time in milliseconds, fixed once in the constructor, so the countdown
     * starts when the screen object is built, not when it is first drawn.
     */
    private final long closeTime;
    private static final int DISPLAY_DURATION_MS = 7000;

    /** Set once the screen may be closed before the countdown ends. */
    private boolean allowClose = false;

    private final boolean isMatchStarting;

    public ArmsRacePoolScreen(List<String> weaponNbts, int poolIndex, int totalPools) {
        this(weaponNbts, poolIndex, totalPools, false);
    }

    public ArmsRacePoolScreen(List<String> weaponNbts, int poolIndex, int totalPools, boolean isMatchStarting) {
        super(Component.m_237115_("combat_zone.arms_race_pool.title"));
        this.weaponNbts = weaponNbts != null ? weaponNbts : new ArrayList<>();
        this.poolIndex = poolIndex;
        // Clamped to at least 1 so the pool badge never shows "of 0".
        this.totalPools = Math.max(1, totalPools);
        this.isMatchStarting = isMatchStarting;
        this.closeTime = System.currentTimeMillis() + DISPLAY_DURATION_MS;
        this.cachedStacks = new ArrayList<>();
        for (String nbt : this.weaponNbts) {
            ItemStack s = GameData.nbtToStack(nbt);
            // A failed decode becomes the empty stack instead of being dropped, which keeps the
            // slot numbers matched to list positions.
            cachedStacks.add(s != null ? s : ItemStack.f_41583_);
        }
    }

    public static void open(List<String> weaponNbts, int poolIndex, int totalPools) {
        open(weaponNbts, poolIndex, totalPools, false);
    }

    public static void open(List<String> weaponNbts, int poolIndex, int totalPools, boolean isMatchStarting) {
        // Replaces whatever screen is currently shown with a new instance, which starts a fresh
        // countdown.
        Minecraft.m_91087_().m_91152_(new ArmsRacePoolScreen(weaponNbts, poolIndex, totalPools, isMatchStarting));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Permits closing at any time in lobby preview; during a match start it permits it only once
     * allowClose is set or the deadline has passed.
     */
    @Override
    public boolean m_6913_() {
        if (!isMatchStarting) return true;
        return allowClose || System.currentTimeMillis() >= closeTime;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Clamped at zero so the progress fraction and the seconds shown never go negative.
        long remaining = Math.max(0L, closeTime - System.currentTimeMillis());
        // Once the deadline passes, setting allowClose first lets m_7379_ pass its guard whatever
        // the clock reads, and the return skips drawing this frame.
        if (isMatchStarting && remaining <= 0L) {
            allowClose = true;
            m_7379_();
            return;
        }
        int w = this.f_96543_;
        int h = this.f_96544_;

        if (CombatZoneConfig.useModernBackground) {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            g.m_280163_(CustomMainMenuScreen.BACKGROUND, 0, 0, 0.0F, 0.0F, w, h, w, h);
            g.m_280509_(0, 0, w, h, 0xD00A0C14);
        } else {
            this.m_280273_(g);
            g.m_280509_(0, 0, w, h, 0xD00A0C14);
        }

        // The panel is capped at 520 by 370 and otherwise leaves a 12 px margin on each side; for
        // a 400 px wide screen panelW is 376 and panelX is 12.
        int panelW = Math.min(520, w - 24);
        int panelH = Math.min(370, h - 24);
        int panelX = (w - panelW) / 2;
        int panelY = (h - panelH) / 2;

        // The shadow is drawn first, offset 4 px, so the opaque panel drawn next covers all of it
        // except the right and bottom edges.
        g.m_280509_(panelX + 4, panelY + 4, panelX + panelW + 4, panelY + panelH + 4, 0x55000000);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xEE0B0F19);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + 3, 0xFF3B82F6);
        g.m_280637_(panelX, panelY, panelW, panelH, 0x333B82F6);

        int badgeW = 78;
        int badgeH = 14;
        int badgeX = panelX + 16;
        int badgeY = panelY + 12;
        g.m_280509_(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, 0x333B82F6);
        g.m_280637_(badgeX, badgeY, badgeW, badgeH, 0xFF3B82F6);
        g.m_280653_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.badge"),
                badgeX + badgeW / 2, badgeY + 3, 0xFF60A5FA);

        g.m_280430_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.heading"), badgeX + badgeW + 10, panelY + 14, 0xFFFFFFFF);

        Component poolBadge = Component.m_237110_("combat_zone.arms_race_pool.pool_badge",
                poolIndex + 1, totalPools, cachedStacks.size());
        // Width follows the rendered text plus 6 px of padding on each side, and the badge is
        // right-aligned 16 px inside the panel.
        int poolBadgeW = f_96547_.m_92852_(poolBadge) + 12;
        int poolBadgeX = panelX + panelW - 16 - poolBadgeW;
        g.m_280509_(poolBadgeX, badgeY, poolBadgeX + poolBadgeW, badgeY + badgeH, 0x22FFFFFF);
        g.m_280637_(poolBadgeX, badgeY, poolBadgeW, badgeH, 0x22FFFFFF);
        g.m_280430_(f_96547_, poolBadge, poolBadgeX + 6, badgeY + 3, 0xFFFFFFFF);

        g.m_280430_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.subtitle"),
                panelX + 16, panelY + 32, 0xFFAAAAAA);
        g.m_280509_(panelX + 16, panelY + 46, panelX + panelW - 16, panelY + 47, 0x22FFFFFF);

        // Item grid
        int cols = 9;
        int slotSize = 34;
        int slotGap = 6;
        // Nine columns give 9 * 34 + 8 * 6 = 354 px, so on a 520 px panel the grid starts 83 px in
        // from panelX.
        int gridTotalWidth = cols * slotSize + (cols - 1) * slotGap;
        int gridStartX = panelX + (panelW - gridTotalWidth) / 2;
        int gridStartY = panelY + 54;
        // Leaves room for the header above and for the banner and bottom row below; at panelH 370
        // the grid area is 228 px tall.
        int gridAreaHeight = panelH - 142;

        // Ceiling division with a floor of one row, so an empty pool still gives a non-negative
        // content height.
        int totalRows = Math.max(1, (cachedStacks.size() + cols - 1) / cols);
        // For example 60 weapons give 7 rows and 7 * 40 - 6 = 274 px, so with a 228 px area
        // maxScroll is 46; 20 weapons give 114 px and no scrolling.
        int totalContentHeight = totalRows * (slotSize + slotGap) - slotGap;
        int maxScroll = Math.max(0, totalContentHeight - gridAreaHeight);
        // The stored offset can exceed the new maximum after the window shrinks, so it is pulled
        // back before use.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        int hoveredIndex = -1;
        ItemStack hoveredStack = ItemStack.f_41583_;

        // Paired with m_280618_ after the loop; slots partly scrolled out are cut at the grid area
        // bounds, so the two calls must stay together.
        g.m_280588_(panelX + 10, gridStartY, panelX + panelW - 10, gridStartY + gridAreaHeight);
        for (int i = 0; i < cachedStacks.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int sx = gridStartX + col * (slotSize + slotGap);
            int sy = gridStartY + row * (slotSize + slotGap) - scrollOffset;

            // Slots lying wholly outside the grid area, with 10 px of slack, are skipped without
            // drawing.
            if (sy + slotSize < gridStartY - 10 || sy > gridStartY + gridAreaHeight + 10) continue;

            // The extra vertical check stops a slot from being hovered through the part of it that
            // is scrolled out of view.
            boolean isHovered = mouseX >= sx && mouseX < sx + slotSize
                    && mouseY >= sy && mouseY < sy + slotSize
                    && mouseY >= gridStartY && mouseY <= gridStartY + gridAreaHeight;

            // The last entry is the final tier and gets amber colours and a star, but hover
            // colours take precedence over them.
            boolean isFinal = (i == cachedStacks.size() - 1);

            int slotBg, slotBorder;
            if (isHovered) {
                slotBg = 0x553B82F6;
                slotBorder = 0xFF60A5FA;
            } else if (isFinal) {
                slotBg = 0x25F59E0B;
                slotBorder = 0xFFF59E0B;
            } else {
                slotBg = 0x550B0F19;
                slotBorder = 0x22FFFFFF;
            }
            g.m_280509_(sx, sy, sx + slotSize, sy + slotSize, slotBg);
            g.m_280637_(sx, sy, slotSize, slotSize, slotBorder);

            String lvlStr = String.valueOf(i + 1);
            int lvlColor = isHovered ? 0xFFFFFFFF : isFinal ? 0xFFF59E0B : 0x77AAAAAA;
            g.m_280488_(f_96547_, lvlStr, sx + 3, sy + 3, lvlColor);
            if (isFinal) g.m_280488_(f_96547_, "§6★", sx + slotSize - 9, sy + 2, 0xFFFFB020);

            ItemStack stack = cachedStacks.get(i);
            if (!stack.m_41619_()) {
                // Centres the 16 px item icon in the 34 px slot, 9 px in from each edge and nudged
                // 1 px down.
                int itemX = sx + (slotSize - 16) / 2;
                int itemY = sy + (slotSize - 16) / 2 + 1;
                // Any exception while drawing one item is swallowed, so a single bad stack does
                // not stop the rest of the frame from drawing.
                try {
                    g.m_280203_(stack, itemX, itemY);
                    g.m_280370_(f_96547_, stack, itemX, itemY);
                } catch (Exception e) { /* skip */ }
            }

            // Slots never overlap, so at most one slot matches and the banner and tooltip below
            // use it.
            if (isHovered) {
                hoveredIndex = i;
                hoveredStack = stack;
            }
        }
        g.m_280618_();

        // Scrollbar
        if (maxScroll > 0) {
            int sbX = panelX + panelW - 14;
            int sbY = gridStartY;
            int sbH = gridAreaHeight;
            // Thumb length is the visible fraction of the track, with a minimum of 16 px; with a
            // 228 px track and 274 px of content it is 228 * 228 / 274 = 189 px.
            int thumbH = Math.max(16, (int)((double)sbH * sbH / totalContentHeight));
            // Maps scrollOffset from 0..maxScroll onto 0..sbH - thumbH; the maxScroll > 0 guard
            // above keeps this from dividing by zero.
            int thumbY = sbY + (int)((double)scrollOffset / maxScroll * (sbH - thumbH));
            g.m_280509_(sbX, sbY, sbX + 2, sbY + sbH, 0x11FFFFFF);
            g.m_280509_(sbX, thumbY, sbX + 2, thumbY + thumbH, 0x883B82F6);
        }

        // Info banner
        int bannerY = panelY + panelH - 82;
        int bannerH = 34;
        int bannerW = panelW - 32;
        int bannerX = panelX + 16;
        g.m_280509_(bannerX, bannerY, bannerX + bannerW, bannerY + bannerH, 0x44000000);
        g.m_280637_(bannerX, bannerY, bannerW, bannerH, 0x1AFFFFFF);

        // Empty stacks, including failed decodes, fall through to the hint text even when hovered.
        if (hoveredIndex >= 0 && !hoveredStack.m_41619_()) {
            try { g.m_280203_(hoveredStack, bannerX + 8, bannerY + 9); } catch (Exception e) { /* skip */ }
            boolean isFinal = (hoveredIndex == cachedStacks.size() - 1);
            Component title = isFinal
                    ? Component.m_237110_("combat_zone.arms_race_pool.tier_final",
                            hoveredIndex + 1, hoveredStack.m_41786_().getString())
                    : Component.m_237110_("combat_zone.arms_race_pool.tier",
                            hoveredIndex + 1, hoveredStack.m_41786_().getString());
            g.m_280430_(f_96547_, title, bannerX + 32, bannerY + 6, 0xFFFFFFFF);
            Component detail = Component.m_237110_("combat_zone.arms_race_pool.weapon_detail",
                    hoveredIndex + 1, cachedStacks.size());
            g.m_280430_(f_96547_, detail, bannerX + 32, bannerY + 19, 0xFF888888);
        } else {
            g.m_280430_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.hover_hint"),
                    bannerX + 12, bannerY + 7, 0xFFAAAAAA);
            g.m_280430_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.hover_subhint"),
                    bannerX + 12, bannerY + 19, 0xFF666666);
        }

        // Bottom: timer bar or close button
        if (isMatchStarting) {
            // Fraction of the countdown still left; the bar is blue above 40%, amber above 20% and
            // red below that.
            float progress = Math.max(0f, Math.min(1f, remaining / (float) DISPLAY_DURATION_MS));
            int barW = panelW - 32;
            int barX = panelX + 16;
            int barY = panelY + panelH - 42;
            g.m_280509_(barX, barY, barX + barW, barY + 3, 0x22FFFFFF);
            int filledW = (int)(barW * progress);
            int barColor = progress > 0.4f ? 0xFF3B82F6 : progress > 0.2f ? 0xFFF59E0B : 0xFFEF4444;
            g.m_280509_(barX, barY, barX + filledW, barY + 3, barColor);
            // Rounded up, so 6,200 ms left shows 7 and the last second shows 1; at zero the screen
            // closes before it would show 0.
            int seconds = (int) Math.ceil(remaining / 1000.0);
            g.m_280430_(f_96547_, Component.m_237110_("combat_zone.arms_race_pool.starts_in", seconds),
                    panelX + 18, panelY + panelH - 26, 0xFFFFFFFF);
            // This box is only drawn; the click handler tests the button area only when
            // isMatchStarting is false.
            int btnW = 110, btnH = 20;
            int btnX = panelX + panelW - 16 - btnW;
            int btnY = panelY + panelH - 32;
            g.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, 0x331E3A8A);
            g.m_280637_(btnX, btnY, btnW, btnH, 0x553B82F6);
            g.m_280653_(f_96547_, Component.m_237110_("combat_zone.arms_race_pool.starts_in_badge", seconds),
                    btnX + btnW / 2, btnY + 6, 0xFFFFFFFF);
        } else {
            // These button bounds must match the hit test in m_6375_.
            int btnW = 90, btnH = 20;
            int btnX = panelX + panelW - 16 - btnW;
            int btnY = panelY + panelH - 32;
            boolean hovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
            int bgCol = hovered ? 0x663B82F6 : 0x331E3A8A;
            int borderCol = hovered ? 0xFF60A5FA : 0x553B82F6;
            g.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgCol);
            g.m_280637_(btnX, btnY, btnW, btnH, borderCol);
            g.m_280653_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.close_esc"),
                    btnX + btnW / 2, btnY + 6, 0xFFFFFFFF);
            g.m_280430_(f_96547_, Component.m_237115_("combat_zone.arms_race_pool.lobby_preview"),
                    panelX + 18, panelY + panelH - 26, 0xFF888888);
        }

        // Widgets from the base class draw over the panel, and the tooltip is drawn last so it
        // sits above everything.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hoveredIndex >= 0 && !hoveredStack.m_41619_()) {
            g.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Repeats the render layout, but only the height matters here because maxScroll does not
        // depend on the panel width.
        int cols = 9;
        int slotSize = 34;
        int slotGap = 6;
        // Same grid height as in rendering (panelH - 142)
        int panelH = Math.min(370, this.f_96544_ - 24);
        int gridAreaHeight = panelH - 142;
        int totalRows = Math.max(1, (cachedStacks.size() + cols - 1) / cols);
        int totalContentHeight = totalRows * (slotSize + slotGap) - slotGap;
        int maxScroll = Math.max(0, totalContentHeight - gridAreaHeight);
        if (maxScroll > 0) {
            // Each unit of delta moves 24 px, and a positive delta lowers the offset; the result
            // is clamped to 0..maxScroll and then truncated to int.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 24));
            return true;
        }
        // When all rows fit, the event is passed on to the base class.
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The close button is clickable only in lobby preview.
        if (!isMatchStarting) {
            int panelW = Math.min(520, this.f_96543_ - 24);
            int panelH = Math.min(370, this.f_96544_ - 24);
            int panelX = (this.f_96543_ - panelW) / 2;
            int panelY = (this.f_96544_ - panelH) / 2;
            int btnW = 90, btnH = 20;
            int btnX = panelX + panelW - 16 - btnW;
            int btnY = panelY + panelH - 32;
            // Inclusive bounds, the same as the hover test in the render method.
            if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                allowClose = true;
                m_7379_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is the Escape key
        if (isMatchStarting && !allowClose && System.currentTimeMillis() < closeTime
                && (keyCode == 256
                || Minecraft.m_91087_().f_91066_.f_92092_.m_90832_(keyCode, scanCode))) {
            return true;
        }
        // Outside the blocked countdown, Escape or the key matched by f_92092_ sets allowClose and
        // closes the screen.
        if (keyCode == 256 || Minecraft.m_91087_().f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            allowClose = true;
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Every close request goes through here, so during a starting match nothing closes the
        // screen before the deadline unless allowClose is already set.
        if (isMatchStarting && !allowClose && System.currentTimeMillis() < closeTime) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(null);
    }

}
