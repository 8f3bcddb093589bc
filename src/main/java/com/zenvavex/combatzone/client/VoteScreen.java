/*
 * Shows a client-side voting panel for match settings and sends each choice to the server as a
 * SubmitVotePacket. A sidebar lists the categories allowed for the current game mode, and the
 * panel beside it draws clickable cards for the selected category. The draw pass and the mouse
 * handler each work out the same card geometry on their own, so any change to a size, gap or
 * offset must be made in both places or clicks will land on the wrong card. Most votes close the
 * screen, while the power-up toggles keep it open. Those toggles are mirrored into static fields
 * so that a later screen shows them again until resetState clears them.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SubmitVotePacket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps each power-up flag twice: the per-instance vd* fields that are drawn and toggled, and the
 * static saved* fields that outlive the screen. Every toggle path in the mouse handler writes both
 * copies together, so a screen opened later through the no-argument constructor or open() shows
 * the last choices.
 */
public class VoteScreen extends Screen {

    /**
     * Maps an icon id to the texture location getIcon settled on for it. A failed load caches its
     * fallback location as well, so a missing PNG is looked up once and not on every frame. The
     * map is static and nothing here removes entries, so it is shared by every instance for the
     * whole session.
     */
    private static final Map<String, ResourceLocation> DYN_TEXTURE_CACHE = new HashMap<>();

    /**
     * Sidebar entries. label and subtitle are translation keys that are resolved only when the
     * text is drawn. iconId is passed to drawIcon. Which entries appear, and in what order, is
     * decided by getActiveCategories and not by the order declared here.
     */
    public enum Category {
        PLAYTIME("combat_zone.vote.cat.playtime", "playtime", "combat_zone.vote.cat.playtime.sub"),
        HEALTH("combat_zone.vote.cat.health", "hp_20", "combat_zone.vote.cat.health.sub"),
        PHYSICS("combat_zone.vote.cat.physics", "gravity_low", "combat_zone.vote.cat.physics.sub"),
        EFFECTS("combat_zone.vote.cat.effects", "speed_2", "combat_zone.vote.cat.effects.sub"),
        KILLS("combat_zone.vote.cat.kills", "kills", "combat_zone.vote.cat.kills.sub"),
        MAX_WAVES("combat_zone.vote.cat.max_waves", "enemy_waves", "combat_zone.vote.cat.max_waves.sub"),
        DIFFICULTY("combat_zone.vote.cat.difficulty", "diff_normal", "combat_zone.vote.cat.difficulty.sub"),
        POWERUPS("combat_zone.vote.cat.powerups", "powerups_all", "combat_zone.vote.cat.powerups.sub");

        public final String label;
        public final String iconId;
        public final String subtitle;

        Category(String label, String iconId, String subtitle) {
            this.label = label;
            this.iconId = iconId;
            this.subtitle = subtitle;
        }

        /**
         * Resolves the key on every call with no format arguments, so the text follows the current
         * client language each frame.
         */
        public String getLabel() {
            return I18n.m_118938_(this.label, new Object[0]);
        }
        
        /**
         * Same lookup as getLabel but for the second line. renderContentPanel also upper-cases the
         * result for the panel header.
         */
        public String getSubtitle() {
            return I18n.m_118938_(this.subtitle, new Object[0]);
        }
    }

    /**
     * This starting value is always replaced in the constructor, which picks a category that the
     * current mode actually lists.
     */
    private Category selectedCategory = Category.PLAYTIME;
    /**
     * Switches the POWERUPS panel between the four-card overview and the per-item grid. Clicking a
     * sidebar entry, pressing Escape, using the back button and turning the master toggle off all
     * set it back to false.
     */
    private boolean inSpecificPowerups = false;
    /**
     * Static copies of the power-up flags that carry over between screen instances. resetState and
     * the constructors are the only other writers besides the mouse handler.
     */
    private static boolean savedVdPowerups = false;
    private static boolean savedVdGoodPowerups = false;
    private static boolean savedVdBadPowerups = false;
    /**
     * One slot per entry of the pKeys table in renderSpecificPowerupsContent. Indices 0–4 form the
     * good row, and 5–10 form the two lower rows that the bad aggregate covers.
     */
    private static final boolean[] savedVdSpecificStates = new boolean[11];
    /**
     * Read once when the screen is built and upper-cased, so the category list and the option
     * lists stay fixed for this instance. Only "VILLAGE_DEFENSE" and "ARMS_RACE" are matched. Any
     * other value gets the default category set.
     */
    private final String mode = GameManager.getClientMode().toUpperCase();

    /**
     * Clears only the static copies. A screen that is already open keeps its own instance flags,
     * but the next screen built from the saved state starts with every power-up off.
     */
    public static void resetState() {
        savedVdPowerups = false;
        savedVdGoodPowerups = false;
        savedVdBadPowerups = false;
        java.util.Arrays.fill(savedVdSpecificStates, false);
    }

    /**
     * Instance flags that the power-up cards read while drawing. The constructor fills them from
     * its arguments.
     */
    private boolean vdPowerups = false;
    private boolean vdGoodPowerups = false;
    private boolean vdBadPowerups = false;
    /**
     * Same length as the static array. The constructor copies only as many entries as the argument
     * supplies, so any remaining slots stay false.
     */
    private final boolean[] vdSpecificStates = new boolean[11];

    /**
     * Set by whichever card is under the mouse while drawing, then drawn once at the end of the
     * frame. The render method clears it first, so a tooltip never lingers after the mouse leaves.
     */
    private List<Component> activeTooltip = null;
    private int tooltipMouseX = 0;
    private int tooltipMouseY = 0;

    /**
     * Reopens with the saved static state. Passing savedVdSpecificStates as spec makes the
     * constructor copy that array onto itself, which leaves it unchanged.
     */
    public VoteScreen() {
        this(savedVdPowerups, savedVdGoodPowerups, savedVdBadPowerups, savedVdSpecificStates);
    }

    /**
     * Writes the arguments into both the instance fields and the static fields, so opening with
     * explicit values also replaces the saved state. A null spec leaves the instance array all
     * false and the static array untouched. A short spec copies only its length: with 5 entries,
     * instance slots 5–10 stay false while static slots 5–10 keep their earlier values.
     */
    public VoteScreen(boolean pwr, boolean goodPwr, boolean badPwr, boolean[] spec) {
        super(Component.m_237115_("combat_zone.vote.screen_title"));
        this.vdPowerups = pwr;
        this.vdGoodPowerups = goodPwr;
        this.vdBadPowerups = badPwr;
        savedVdPowerups = pwr;
        savedVdGoodPowerups = goodPwr;
        savedVdBadPowerups = badPwr;
        if (spec != null) {
            int len = Math.min(spec.length, vdSpecificStates.length);
            System.arraycopy(spec, 0, vdSpecificStates, 0, len);
            System.arraycopy(spec, 0, savedVdSpecificStates, 0, len);
        }
        
        // Village defense does not list PLAYTIME, so it starts on its first category instead.
        // Otherwise the panel would show content that has no sidebar entry.
        if ("VILLAGE_DEFENSE".equals(this.mode)) {
            this.selectedCategory = Category.MAX_WAVES;
        } else {
            this.selectedCategory = Category.PLAYTIME;
        }
    }

    /**
     * Builds a screen from the given flags and makes it the client's current screen, replacing
     * whatever was shown. Because of the constructor, the flags also become the saved state.
     */
    public static void open(boolean pwr, boolean goodPwr, boolean badPwr, boolean[] spec) {
        Minecraft.m_91087_().m_91152_(new VoteScreen(pwr, goodPwr, badPwr, spec));
    }

    /**
     * Reopens with whatever the static fields hold, which is the state left by the last screen or
     * by resetState.
     */
    public static void open() {
        open(savedVdPowerups, savedVdGoodPowerups, savedVdBadPowerups, savedVdSpecificStates);
    }

    /**
     * Returns the cached location when there is one. Otherwise it reads the PNG from the mod's
     * classpath resources, wraps it in a DynamicTexture, hands that to the client's texture
     * manager under a name made from "cb_v_" plus the id, and caches the returned location. A
     * missing stream or any Throwable falls through to a plain resource location built from the
     * same path. Either way the result is cached, so each id is resolved only once.
     */
    public static ResourceLocation getIcon(String id) {
        if (DYN_TEXTURE_CACHE.containsKey(id)) {
            return DYN_TEXTURE_CACHE.get(id);
        }
        String path = "/assets/combat_zone/textures/gui/voting/" + id + ".png";
        try (InputStream is = VoteScreen.class.getResourceAsStream(path)) {
            if (is != null) {
                NativeImage image = NativeImage.m_85058_(is);
                DynamicTexture dynTex = new DynamicTexture(image);
                ResourceLocation loc = Minecraft.m_91087_().m_91097_().m_118490_("cb_v_" + id, dynTex);
                DYN_TEXTURE_CACHE.put(id, loc);
                return loc;
            }
        } catch (Throwable e) {
        }
        ResourceLocation std = new ResourceLocation("combat_zone", "textures/gui/voting/" + id + ".png");
        DYN_TEXTURE_CACHE.put(id, std);
        return std;
    }

    /**
     * Enables blending with the default function, so transparent pixels in the icon let the card
     * show through, and sets the shader colour to opaque white so earlier tints do not carry over.
     * It then draws the full 256×256 source region scaled into a size×size square at (x, y). Icons
     * of another source size would be sampled wrongly.
     */
    public static void drawIcon(GuiGraphics graphics, String iconId, int x, int y, int size) {
        ResourceLocation loc = getIcon(iconId);
        if (loc == null) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.m_280411_(loc, x, y, size, size, 0, 0, 256, 256, 256, 256);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Cleared before any card is drawn. Each card renderer sets it only while hovered, so an
        // old tooltip cannot survive a frame in which nothing is under the mouse.
        this.activeTooltip = null;

        this.m_280273_(graphics);

        // The panel is at most 460×235 and keeps 8 pixels of margin on each side of smaller
        // screens, centred in the window. For a 400×300 screen: totalW 384, totalH 235, startX 8,
        // startY 32. m_6375_ repeats this arithmetic exactly.
        int totalW = Math.min(460, this.f_96543_ - 16);
        int totalH = Math.min(235, this.f_96544_ - 16);
        int startX = (this.f_96543_ - totalW) / 2;
        int startY = (this.f_96544_ - totalH) / 2;

        // Fixed sidebar width. The content area starts one pixel further right to leave room for
        // the divider, so for a 460-wide panel contentW is 344.
        int sidebarW = 115;
        int contentX = startX + sidebarW + 1;
        int contentW = totalW - sidebarW - 1;

        graphics.m_280509_(startX, startY, startX + totalW, startY + totalH, 0xF00A0E17);
        graphics.m_280637_(startX, startY, totalW, totalH, 0x44FFFFFF);

        graphics.m_280509_(startX + sidebarW, startY + 2, startX + sidebarW + 1, startY + totalH - 2, 0x33FFFFFF);

        renderSidebar(graphics, startX, startY, sidebarW, totalH, mouseX, mouseY);
        renderContentPanel(graphics, contentX, startY, contentW, totalH, mouseX, mouseY);

        // Drawn after both panels, so the tooltip sits above every card.
        if (this.activeTooltip != null) {
            graphics.m_280677_(this.f_96547_, this.activeTooltip, Optional.empty(), this.tooltipMouseX, this.tooltipMouseY);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * The list index becomes the slot position, so the sidebar draw and the click handler must
     * walk this same list. A new list is built on each call, but the result depends only on the
     * final mode field, so both callers always see the same order.
     */
    private List<Category> getActiveCategories() {
        if ("VILLAGE_DEFENSE".equals(mode)) {
            return Arrays.asList(Category.MAX_WAVES, Category.DIFFICULTY, Category.POWERUPS);
        } else if ("ARMS_RACE".equals(mode)) {
            return Arrays.asList(Category.PLAYTIME, Category.HEALTH, Category.PHYSICS, Category.EFFECTS);
        } else {
            return Arrays.asList(Category.PLAYTIME, Category.HEALTH, Category.PHYSICS, Category.EFFECTS, Category.KILLS);
        }
    }

    /**
     * Draws the header, one 30-pixel row per active category spaced 34 apart, and a close button
     * pinned 24 pixels above the panel bottom. The hover tests include both edges, matching
     * isInside, so what lights up is exactly what a click will hit.
     */
    private void renderSidebar(GuiGraphics graphics, int sx, int sy, int sw, int sh, int mouseX, int mouseY) {
        drawFittedString(graphics, I18n.m_118938_("combat_zone.vote.sidebar.header", new Object[0]), sx + 10, sy + 8, sw - 16, 0xFFFFFFFF);
        drawFittedString(graphics, I18n.m_118938_("combat_zone.vote.sidebar.sub", new Object[0]), sx + 10, sy + 18, sw - 16, 0xFF888888);

        List<Category> categories = getActiveCategories();
        int itemH = 30;
        int itemW = sw - 10;
        int itemX = sx + 5;
        int listY = sy + 32;

        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            // Slot i starts at listY + i·34. For example, the third entry (i = 2) starts 68 pixels
            // below the first.
            int itemY = listY + (i * (itemH + 4));

            boolean isSelected = this.selectedCategory == cat;
            boolean hovered = mouseX >= itemX && mouseX <= itemX + itemW && mouseY >= itemY && mouseY <= itemY + itemH;

            // Selection takes priority over hover, so the selected row keeps its strongest
            // background even while the mouse is over another row.
            int bg = isSelected ? 0xDD1E293B
                    : hovered ? 0x991E293B
                    : 0x550F172A;
            int border = isSelected ? 0xFFF59E0B
                    : hovered ? 0x88F59E0B
                    : 0x22FFFFFF;

            graphics.m_280509_(itemX, itemY, itemX + itemW, itemY + itemH, bg);
            graphics.m_280637_(itemX, itemY, itemW, itemH, border);

            // Adds a three-pixel accent bar on the left edge, inset two pixels top and bottom,
            // only on the selected row.
            if (isSelected) {
                graphics.m_280509_(itemX, itemY + 2, itemX + 3, itemY + itemH - 2, 0xFFF59E0B);
            }

            drawIcon(graphics, cat.iconId, itemX + 6, itemY + 4, 22);

            String catLabel = cat.getLabel();
            // Text starts 32 pixels into the row, after the 22-pixel icon. For a 105-wide row this
            // leaves 67 pixels before drawFittedString starts shrinking the text, and the width
            // never goes below 20.
            int maxTextW = Math.max(20, itemW - 38);
            drawFittedString(graphics, isSelected ? "\u00A7e\u00A7l" + catLabel : hovered ? "\u00A7f\u00A7l" + catLabel : "\u00A77\u00A7l" + catLabel,
                    itemX + 32, itemY + 6, maxTextW, 0xFFFFFFFF);
            drawFittedString(graphics, "\u00A78" + cat.getSubtitle(), itemX + 32, itemY + 17, maxTextW, 0xFFAAAAAA);
        }

        // Pinned to the panel bottom instead of following the list, so its position depends only
        // on totalH. The click handler uses the same offset and 16-pixel height.
        int closeBtnY = sy + sh - 24;
        boolean closeHover = mouseX >= itemX && mouseX <= itemX + itemW && mouseY >= closeBtnY && mouseY <= closeBtnY + 16;
        graphics.m_280509_(itemX, closeBtnY, itemX + itemW, closeBtnY + 16, closeHover ? 0xCC374151 : 0x771E293B);
        graphics.m_280637_(itemX, closeBtnY, itemW, 16, closeHover ? 0xFFF59E0B : 0x33FFFFFF);
        String closeLabel = I18n.m_118938_("combat_zone.vote.esc_close", new Object[0]);
        drawFittedCenteredString(graphics, (closeHover ? "\u00A7e" : "\u00A77") + closeLabel, itemX + itemW / 2, closeBtnY + 4, itemW - 8, 0xFFFFFFFF);
    }

    private void renderContentPanel(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        // Upper-cases the resolved label and subtitle and joins them with a separator, all
        // prefixed with formatting codes. drawFittedString shrinks the result to fit 24 pixels
        // inside the panel width.
        String catHeader = "\u00A7e\u00A7l" + selectedCategory.getLabel().toUpperCase() + " \u00A77// \u00A7f" + selectedCategory.getSubtitle().toUpperCase();
        drawFittedString(graphics, catHeader, cx + 12, cy + 10, cw - 24, 0xFFFFFFFF);
        graphics.m_280509_(cx + 10, cy + 22, cx + cw - 10, cy + 23, 0x22FFFFFF);

        // Every category body starts 28 pixels below the panel top, just under the header rule.
        // m_6375_ computes the same areaY.
        int areaY = cy + 28;
        switch (selectedCategory) {
            case HEALTH:     renderHealthContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case PLAYTIME:   renderPlaytimeContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case PHYSICS:    renderPhysicsContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case EFFECTS:    renderEffectsContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case KILLS:      renderKillsContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case MAX_WAVES:  renderMaxWavesContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            case DIFFICULTY: renderDifficultyContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY); break;
            // POWERUPS is the only category with two views, chosen by inSpecificPowerups.
            case POWERUPS:
                if (inSpecificPowerups) renderSpecificPowerupsContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY);
                else renderPowerupsContent(graphics, cx, areaY, cw, ch - 32, mouseX, mouseY);
                break;
        }
    }

    /**
     * Three cards 96 wide with 12-pixel gaps, 312 pixels in all, centred in the content width.
     * With contentW 344, the first card starts 16 pixels in. From left to right the cards send
     * HEALTH votes 0, 1 and 2.
     */
    private void renderHealthContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        int cardW = 96;
        int cardH = 115;
        int gap = 12;
        // Integer division centres the row and rounds any odd leftover pixel to the left. The
        // click handler uses the same expression so both agree to the pixel.
        int startX = cx + (cw - (cardW * 3 + gap * 2)) / 2;
        int y = cy + 20;

        renderContentCard(graphics, "hp_1", startX, y, cardW, cardH,
                I18n.m_118938_("combat_zone.vote.hp_1.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_1.sub", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_1.tag", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.hp_1.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_1.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_1.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_1.dos_click", new Object[0])),
                mouseX, mouseY, 48);

        renderContentCard(graphics, "hp_20", startX + cardW + gap, y, cardW, cardH,
                I18n.m_118938_("combat_zone.vote.hp_20.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_20.sub", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_20.tag", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.hp_20.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_20.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_20.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_20.dos_click", new Object[0])),
                mouseX, mouseY, 48);

        renderContentCard(graphics, "hp_40", startX + (cardW + gap) * 2, y, cardW, cardH,
                I18n.m_118938_("combat_zone.vote.hp_40.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_40.sub", new Object[0]),
                I18n.m_118938_("combat_zone.vote.hp_40.tag", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.hp_40.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_40.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_40.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.hp_40.dos_click", new Object[0])),
                mouseX, mouseY, 48);
    }

    /**
     * Two columns of 154 with an 8-pixel gap, 316 wide and centred. The left column holds gravity
     * and the right column fall damage, each with rows at +18 and +70. In m_6375_ the top card of
     * each column sends 1 and the bottom card sends 0.
     */
    private void renderPhysicsContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        int colW = 154;
        int cardH = 46;
        int gapX = 8;
        
        // With contentW 344 this gives leftX = cx + 14 and rightX = cx + 176.
        int leftX = cx + (cw - (colW * 2 + gapX)) / 2;
        int rightX = leftX + colW + gapX;

        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.vote.physics.gravity_header"), leftX, cy + 4, 0xFFFFFFFF);
        renderHorizontalCard(graphics, "gravity_low", leftX, cy + 18, colW, cardH,
                I18n.m_118938_("combat_zone.vote.grav_low.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.grav_low.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.grav_low.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_low.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_low.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_low.dos_click", new Object[0])),
                mouseX, mouseY, 28);

        renderHorizontalCard(graphics, "gravity_normal", leftX, cy + 70, colW, cardH,
                I18n.m_118938_("combat_zone.vote.grav_norm.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.grav_norm.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.grav_norm.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_norm.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_norm.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.grav_norm.dos_click", new Object[0])),
                mouseX, mouseY, 28);

        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.vote.physics.fall_header"), rightX, cy + 4, 0xFFFFFFFF);
        renderHorizontalCard(graphics, "fall_damage_on", rightX, cy + 18, colW, cardH,
                I18n.m_118938_("combat_zone.vote.fall_on.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.fall_on.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.fall_on.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_on.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_on.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_on.dos_click", new Object[0])),
                mouseX, mouseY, 28);

        renderHorizontalCard(graphics, "fall_damage_off", rightX, cy + 70, colW, cardH,
                I18n.m_118938_("combat_zone.vote.fall_off.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.fall_off.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.fall_off.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_off.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_off.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.fall_off.dos_click", new Object[0])),
                mouseX, mouseY, 28);
    }

    /**
     * Two rows. The speed row is three cards of 102 with 6-pixel gaps, and the glowing row is two
     * cards of 156 with a 6-pixel gap. Both rows are 318 wide, so their edges line up. The speed
     * cards send SPEED 0, 1 and 2 from left to right; glowing on sends 1 and glowing off sends 0.
     */
    private void renderEffectsContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.vote.effects.speed_header"), cx + 12, cy + 4, 0xFFFFFFFF);
        
        int speedW = 102;
        int speedH = 46;
        int gapS = 6;
        int startSpeedX = cx + (cw - (speedW * 3 + gapS * 2)) / 2;
        int speedY = cy + 17;

        renderHorizontalCard(graphics, "speed_normal", startSpeedX, speedY, speedW, speedH,
                I18n.m_118938_("combat_zone.vote.speed_norm.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.speed_norm.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.speed_norm.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_norm.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_norm.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_norm.dos_click", new Object[0])),
                mouseX, mouseY, 26);

        renderHorizontalCard(graphics, "speed_1", startSpeedX + speedW + gapS, speedY, speedW, speedH,
                I18n.m_118938_("combat_zone.vote.speed_1.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.speed_1.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.speed_1.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_1.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_1.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_1.dos_click", new Object[0])),
                mouseX, mouseY, 26);

        renderHorizontalCard(graphics, "speed_2", startSpeedX + (speedW + gapS) * 2, speedY, speedW, speedH,
                I18n.m_118938_("combat_zone.vote.speed_2.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.speed_2.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.speed_2.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_2.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_2.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.speed_2.dos_click", new Object[0])),
                mouseX, mouseY, 26);

        // The glowing header sits 76 pixels into the area, and its cards sit 13 pixels below it at
        // +89. The click handler repeats both offsets.
        int glowY = cy + 76;
        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.vote.effects.glow_header"), cx + 12, glowY, 0xFFFFFFFF);
        
        int glowW = 156;
        int glowH = 46;
        int gapG = 6;
        int startGlowX = cx + (cw - (glowW * 2 + gapG)) / 2;

        renderHorizontalCard(graphics, "glowing_on", startGlowX, glowY + 13, glowW, glowH,
                I18n.m_118938_("combat_zone.vote.glow_on.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.glow_on.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.glow_on.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_on.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_on.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_on.dos_click", new Object[0])),
                mouseX, mouseY, 28);

        renderHorizontalCard(graphics, "glowing_off", startGlowX + glowW + gapG, glowY + 13, glowW, glowH,
                I18n.m_118938_("combat_zone.vote.glow_off.title", new Object[0]),
                I18n.m_118938_("combat_zone.vote.glow_off.sub", new Object[0]),
                createDossier(I18n.m_118938_("combat_zone.vote.glow_off.dos_title", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_off.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_off.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.glow_off.dos_click", new Object[0])),
                mouseX, mouseY, 28);
    }

    /**
     * Twelve minute options laid out in four columns and three rows, with each card 74×34 and gaps
     * of 8. Card i goes to column i % 4 and row i / 4. For example, 35 minutes (i = 6) is column
     * 2, row 1: 164 pixels right and 42 down from the grid origin.
     */
    private void renderPlaytimeContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        // Only used for display and as a translation argument. The click handler keeps a parallel
        // seconds array in the same order, so both arrays must keep the same length and order.
        int[] times = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
        int cols = 4;
        int cardW = 74;
        int cardH = 34;
        int gapX = 8;
        int gapY = 8;

        int startX = cx + (cw - (cols * cardW + (cols - 1) * gapX)) / 2;
        int startY = cy + 16;

        for (int i = 0; i < times.length; i++) {
            int col = i % cols;
            int row = i / cols;
            int x = startX + col * (cardW + gapX);
            int y = startY + row * (cardH + gapY);

            boolean hovered = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + cardH;
            int bg = hovered ? 0xDD1E293B : 0x88111827;
            int border = hovered ? 0xFFF59E0B : 0x33FFFFFF;

            graphics.m_280509_(x, y, x + cardW, y + cardH, bg);
            graphics.m_280637_(x, y, cardW, cardH, border);

            drawIcon(graphics, "playtime", x + 5, y + 6, 22);
            // The minute value is passed as a format argument, so the translation decides how the
            // number is worded.
            String minLabel = I18n.m_118938_("combat_zone.vote.playtime.min", times[i]);
            graphics.m_280488_(this.f_96547_, (hovered ? "\u00A7e\u00A7l" : "\u00A7f\u00A7l") + minLabel, x + 31, y + 13, 0xFFFFFFFF);

            // Several cards can be tested in one frame, but cards do not overlap, so at most one
            // of them sets the tooltip.
            if (hovered) {
                this.activeTooltip = createDossier(
                        I18n.m_118938_("combat_zone.vote.playtime.dos_title", times[i]),
                        I18n.m_118938_("combat_zone.vote.playtime.dos_class", times[i]),
                        I18n.m_118938_("combat_zone.vote.playtime.dos_desc", times[i]),
                        I18n.m_118938_("combat_zone.vote.playtime.dos_click", times[i])
                );
                this.tooltipMouseX = mouseX;
                this.tooltipMouseY = mouseY;
            }
        }
    }

    /**
     * Five columns of 56×22 cards. Outside village defense there are 35 options (5 to 175), which
     * makes 7 rows 26 pixels apart, so the last row starts 156 pixels below the grid origin. Each
     * card's number is sent as the LIMIT vote.
     */
    private void renderKillsContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        List<Integer> opts = getKillOptions();
        int cols = 5;
        int cardW = 56;
        int cardH = 22;
        int gapX = 6;
        int gapY = 4;

        int startX = cx + (cw - (cols * cardW + (cols - 1) * gapX)) / 2;
        int startY = cy + 10;

        for (int i = 0; i < opts.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x = startX + col * (cardW + gapX);
            int y = startY + row * (cardH + gapY);
            int kills = opts.get(i);

            boolean hovered = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + cardH;
            int bg = hovered ? 0xDD1E293B : 0x88111827;
            int border = hovered ? 0xFFF59E0B : 0x33FFFFFF;

            graphics.m_280509_(x, y, x + cardW, y + cardH, bg);
            graphics.m_280637_(x, y, cardW, cardH, border);

            drawIcon(graphics, "kills", x + 3, y + 3, 16);
            // The formatting code is joined to the raw integer, so the number itself is shown
            // without going through a translation.
            graphics.m_280488_(this.f_96547_, hovered ? "\u00A7e\u00A7l" + kills : "\u00A7f\u00A7l" + kills, x + 22, y + 7, 0xFFFFFFFF);

            if (hovered) {
                this.activeTooltip = createDossier(
                        I18n.m_118938_("combat_zone.vote.kills.dos_title", kills),
                        I18n.m_118938_("combat_zone.vote.kills.dos_class", kills),
                        I18n.m_118938_("combat_zone.vote.kills.dos_desc", kills),
                        I18n.m_118938_("combat_zone.vote.kills.dos_click", kills)
                );
                this.tooltipMouseX = mouseX;
                this.tooltipMouseY = mouseY;
            }
        }
    }

    /**
     * Reuses getKillOptions, which in village defense returns 5 to 50 plus -1, giving 11 cards
     * over three rows of four. A negative entry is drawn as an infinity symbol with the unlimited
     * labels, and the click handler sends it as -1 unchanged.
     */
    private void renderMaxWavesContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        List<Integer> opts = getKillOptions();
        int cols = 4;
        int cardW = 74;
        int cardH = 36;
        int gapX = 8;
        int gapY = 8;

        int startX = cx + (cw - (cols * cardW + (cols - 1) * gapX)) / 2;
        int startY = cy + 20;

        for (int i = 0; i < opts.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x = startX + col * (cardW + gapX);
            int y = startY + row * (cardH + gapY);

            // Any negative value counts as unlimited here. The list only ever holds -1 as a
            // negative.
            boolean isInf = (opts.get(i) < 0);
            String countStr = isInf ? "\u00A7c\u221E" : String.valueOf(opts.get(i));
            String wavesWord = I18n.m_118938_("combat_zone.vote.waves.word", new Object[0]);
            // The full label is reused as the tooltip's classification line and as the format
            // argument for the tooltip title and hint.
            String fullLabel = isInf ? I18n.m_118938_("combat_zone.vote.waves.inf_label", new Object[0]) : I18n.m_118938_("combat_zone.vote.waves.num_label", opts.get(i));

            boolean hovered = mouseX >= x && mouseX <= x + cardW && mouseY >= y && mouseY <= y + cardH;
            int bg = hovered ? 0xDD1E293B : 0x88111827;
            int border = hovered ? 0xFFF59E0B : 0x33FFFFFF;

            graphics.m_280509_(x, y, x + cardW, y + cardH, bg);
            graphics.m_280637_(x, y, cardW, cardH, border);

            drawIcon(graphics, "enemy_waves", x + 5, y + 6, 24);
            graphics.m_280488_(this.f_96547_, hovered ? "\u00A7e\u00A7l" + countStr : "\u00A7f\u00A7l" + countStr, x + 32, y + 8, 0xFFFFFFFF);
            graphics.m_280488_(this.f_96547_, isInf ? "\u00A7c" + wavesWord : hovered ? "\u00A7e" + wavesWord : "\u00A77" + wavesWord, x + 32, y + 19, 0xFFAAAAAA);

            // The description key is chosen separately, because only the numbered variant takes
            // the wave count as an argument.
            if (hovered) {
                String desc = isInf
                        ? I18n.m_118938_("combat_zone.vote.waves.dos_inf", new Object[0])
                        : I18n.m_118938_("combat_zone.vote.waves.dos_num", opts.get(i));
                this.activeTooltip = createDossier(
                        I18n.m_118938_("combat_zone.vote.waves.dos_title", fullLabel),
                        fullLabel,
                        desc,
                        I18n.m_118938_("combat_zone.vote.waves.dos_click", fullLabel)
                );
                this.tooltipMouseX = mouseX;
                this.tooltipMouseY = mouseY;
            }
        }
    }

    /**
     * Five difficulty cards whose shop and zombie lines depend on how many arena players the
     * client knows of. Clicking one sends only its index 0–4 as DIFFICULTY. The percentage and
     * zombie strings are used for display only and are never put in the packet.
     */
    private void renderDifficultyContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        java.util.List<GameManager.ArenaPlayerEntry> clients = GameManager.getClientArenaPlayers();
        // A null list counts as a single player, so the solo tables are shown when the player list
        // is missing.
        int playerCount = clients != null ? clients.size() : 1;

        String[] diffNames = { I18n.m_118938_("combat_zone.vote.diff.easy", new Object[0]), I18n.m_118938_("combat_zone.vote.diff.normal", new Object[0]), I18n.m_118938_("combat_zone.vote.diff.hard", new Object[0]), I18n.m_118938_("combat_zone.vote.diff.hardcore", new Object[0]), I18n.m_118938_("combat_zone.vote.diff.expert", new Object[0]) };
        String[] diffIcons = { "diff_easy", "diff_normal", "diff_hard", "diff_hardcore", "diff_expert" };

        String[] prices;
        // Exactly one player, or none, selects the solo tables. Any count of two or more selects
        // the group tables.
        if (playerCount <= 1) {
            prices = new String[] { I18n.m_118938_("combat_zone.vote.diff.shop", "-20%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+0%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+10%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+20%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+35%") };
        } else {
            prices = new String[] { I18n.m_118938_("combat_zone.vote.diff.shop", "-10%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+0%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+15%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+30%"), I18n.m_118938_("combat_zone.vote.diff.shop", "+65%") };
        }

        String[] zombies;
        if (playerCount <= 1) {
            zombies = new String[] { I18n.m_118938_("combat_zone.vote.diff.zombies", "+1"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+3"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+5"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+7"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+10") };
        } else {
            zombies = new String[] { I18n.m_118938_("combat_zone.vote.diff.zombies", "+3"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+5"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+8"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+10"), I18n.m_118938_("combat_zone.vote.diff.zombies", "+15") };
        }

        int cardW = 62;
        int cardH = 118;
        int gap = 5;
        // Five cards of 62 with four 5-pixel gaps make 330 pixels. With contentW 344 the row
        // starts 7 pixels in.
        int startX = cx + (cw - (5 * cardW + 4 * gap)) / 2;
        int y = cy + 18;

        for (int i = 0; i < 5; i++) {
            int x = startX + i * (cardW + gap);
            renderContentCard(graphics, diffIcons[i], x, y, cardW, cardH,
                    diffNames[i], prices[i], zombies[i],
                    createDossier(
                            I18n.m_118938_("combat_zone.vote.diff.dos_title", diffNames[i]),
                            I18n.m_118938_("combat_zone.vote.diff.dos_class", new Object[0]),
                            I18n.m_118938_("combat_zone.vote.diff.dos_desc", prices[i], zombies[i]),
                            I18n.m_118938_("combat_zone.vote.diff.dos_click", diffNames[i])
                    ),
                    mouseX, mouseY, 38);
        }
    }

    /**
     * A 2×2 grid of 148×48 cards with a 10-pixel gap. The master toggle is always top-left. While
     * it is off, the other three cards are drawn locked and share one tooltip, and the click
     * handler ignores them. While it is on, they become the good toggle, the bad toggle and the
     * entry to the per-item grid.
     */
    private void renderPowerupsContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        int cardW = 148;
        int cardH = 48;
        int gapX = 10;
        int leftX = cx + (cw - (cardW * 2 + gapX)) / 2;
        int rightX = leftX + cardW + gapX;

        // Resolved once per frame here and reused by every card below, instead of once per card.
        String activeLabel = I18n.m_118938_("combat_zone.vote.status.active", new Object[0]);
        String offlineLabel = I18n.m_118938_("combat_zone.vote.status.offline", new Object[0]);
        String clickToggle = I18n.m_118938_("combat_zone.vote.click_toggle", new Object[0]);
        String lockedLabel = I18n.m_118938_("combat_zone.vote.status.locked", new Object[0]);

        renderToggleCard(graphics, "powerups_all", leftX, cy + 14, cardW, cardH,
                I18n.m_118938_("combat_zone.vote.pwr.all", new Object[0]), vdPowerups,
                createDossier(
                        I18n.m_118938_("combat_zone.vote.pwr.all.dos_title", new Object[0]),
                        vdPowerups ? activeLabel : offlineLabel,
                        I18n.m_118938_("combat_zone.vote.pwr.all.dos_desc", new Object[0]),
                        clickToggle
                ),
                mouseX, mouseY);

        // The locked cards get no click handling of their own, because m_6375_ only tests those
        // three positions when vdPowerups is true.
        if (!vdPowerups) {
            List<Component> lockTooltip = createDossier(lockedLabel, I18n.m_118938_("combat_zone.vote.pwr.locked_class", new Object[0]), I18n.m_118938_("combat_zone.vote.pwr.locked_desc", new Object[0]), lockedLabel);
            renderLockedCard(graphics, "powerups_good", rightX, cy + 14, cardW, cardH,
                    I18n.m_118938_("combat_zone.vote.pwr.good", new Object[0]), lockedLabel,
                    lockTooltip, mouseX, mouseY);

            renderLockedCard(graphics, "powerups_bad", leftX, cy + 72, cardW, cardH,
                    I18n.m_118938_("combat_zone.vote.pwr.bad", new Object[0]), lockedLabel,
                    lockTooltip, mouseX, mouseY);

            renderLockedCard(graphics, "powerup_configure", rightX, cy + 72, cardW, cardH,
                    I18n.m_118938_("combat_zone.vote.pwr.custom", new Object[0]), lockedLabel,
                    lockTooltip, mouseX, mouseY);
        } else {
            renderToggleCard(graphics, "powerups_good", rightX, cy + 14, cardW, cardH,
                    I18n.m_118938_("combat_zone.vote.pwr.good", new Object[0]), vdGoodPowerups,
                    createDossier(
                            I18n.m_118938_("combat_zone.vote.pwr.good.dos_title", new Object[0]),
                            vdGoodPowerups ? activeLabel : offlineLabel,
                            I18n.m_118938_("combat_zone.vote.pwr.good.dos_desc", new Object[0]),
                            clickToggle
                    ),
                    mouseX, mouseY);

            renderToggleCard(graphics, "powerups_bad", leftX, cy + 72, cardW, cardH,
                    I18n.m_118938_("combat_zone.vote.pwr.bad", new Object[0]), vdBadPowerups,
                    createDossier(
                            I18n.m_118938_("combat_zone.vote.pwr.bad.dos_title", new Object[0]),
                            vdBadPowerups ? activeLabel : offlineLabel,
                            I18n.m_118938_("combat_zone.vote.pwr.bad.dos_desc", new Object[0]),
                            clickToggle
                    ),
                    mouseX, mouseY);

            // The configure card is drawn inline instead of through a card helper, but it uses the
            // same hover colours and the same inclusive bounds. Clicking it only switches to the
            // per-item view and sends nothing.
            boolean confHover = mouseX >= rightX && mouseX <= rightX + cardW && mouseY >= cy + 72 && mouseY <= cy + 72 + cardH;
            graphics.m_280509_(rightX, cy + 72, rightX + cardW, cy + 72 + cardH, confHover ? 0xDD1E293B : 0x88111827);
            graphics.m_280637_(rightX, cy + 72, cardW, cardH, confHover ? 0xFFF59E0B : 0x33FFFFFF);
            drawIcon(graphics, "powerup_configure", rightX + 6, cy + 80, 32);
            
            String customPoolTitle = I18n.m_118938_("combat_zone.vote.pwr.custom", new Object[0]);
            graphics.m_280488_(this.f_96547_, (confHover ? "\u00A7e\u00A7l" : "\u00A7f\u00A7l") + customPoolTitle, rightX + 44, cy + 82, 0xFFFFFFFF);
            graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.vote.pwr.configure"), rightX + 44, cy + 96, 0xFFAAAAAA);
            if (confHover) {
                this.activeTooltip = createDossier(
                        customPoolTitle,
                        I18n.m_118938_("combat_zone.vote.pwr.custom.dos_class", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.pwr.custom.dos_desc", new Object[0]),
                        I18n.m_118938_("combat_zone.vote.pwr.custom.dos_click", new Object[0])
                );
                this.tooltipMouseX = mouseX; this.tooltipMouseY = mouseY;
            }
        }
    }

    /**
     * Per-item toggles. The entries of pKeys, pIcons and vdSpecificStates line up index for index,
     * and that index is also what the vote packs into its value. Row one holds the five good items
     * (0–4). Rows two and three hold items 5–7 and 8–10 and use the same starting x.
     */
    private void renderSpecificPowerupsContent(GuiGraphics graphics, int cx, int cy, int cw, int ch, int mouseX, int mouseY) {
        String[] pKeys = {
                "nuke", 
                "double_points", 
                "speed", 
                "one_hit", 
                "berserker", 
                "poison", 
                "point_clear", 
                "item_clear", 
                "blackout", 
                "horde_call", 
                "molasses"
        };
        // Names and descriptions are looked up from keys built from each pKeys entry, with ".desc"
        // added for the description.
        String[] pNames = new String[pKeys.length];
        String[] pDescs = new String[pKeys.length];
        for (int i = 0; i < pKeys.length; i++) {
            pNames[i] = I18n.m_118938_("combat_zone.vote.pwr.item." + pKeys[i], new Object[0]);
            pDescs[i] = I18n.m_118938_("combat_zone.vote.pwr.item." + pKeys[i] + ".desc", new Object[0]);
        }

        String[] pIcons = {
                "powerup_nuke", 
                "powerup_double_points", 
                "speed_2", 
                "powerup_one_hit", 
                "powerup_berserker", 
                "powerup_poison", 
                "powerup_money_clear", 
                "powerup_item_clear", 
                "powerup_blackout", 
                "powerup_horde_call", 
                "powerup_molasses"
        };

        // The back button is 90×18 at the top left of the area. m_6375_ tests the same rectangle
        // and only clears inSpecificPowerups.
        int backBtnX = cx + 12;
        int backBtnY = cy + 4;
        boolean backHover = mouseX >= backBtnX && mouseX <= backBtnX + 90 && mouseY >= backBtnY && mouseY <= backBtnY + 18;
        graphics.m_280509_(backBtnX, backBtnY, backBtnX + 90, backBtnY + 18, backHover ? 0xDD374151 : 0x771E293B);
        graphics.m_280637_(backBtnX, backBtnY, 90, 18, backHover ? 0xFFF59E0B : 0x33FFFFFF);
        drawIcon(graphics, "back", backBtnX + 4, backBtnY + 2, 14);
        graphics.m_280488_(this.f_96547_, (backHover ? "\u00A7e" : "\u00A77") + I18n.m_118938_("combat_zone.vote.return", new Object[0]), backBtnX + 22, backBtnY + 5, 0xFFFFFFFF);

        String activeTxt = I18n.m_118938_("combat_zone.vote.status.active", new Object[0]);
        String disabledTxt = I18n.m_118938_("combat_zone.vote.status.disabled", new Object[0]);
        String clickToggle = I18n.m_118938_("combat_zone.vote.click_toggle", new Object[0]);

        // The row header key depends on the good aggregate flag, so the header reflects whether
        // any of items 0–4 is on.
        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_(vdGoodPowerups ? "combat_zone.vote.pwr.pos_on" : "combat_zone.vote.pwr.pos_off"), cx + 14, cy + 25, 0xFFFFFFFF);
        int cardW1 = 58, cardH = 43, gap1 = 6;
        // Five badges of 58 with 6-pixel gaps make 314 pixels, centred. The click handler uses the
        // same sizes under different local names.
        int r1StartX = cx + (cw - (cardW1 * 5 + gap1 * 4)) / 2;
        int r1Y = cy + 36;
        for (int i = 0; i < 5; i++) {
            int x = r1StartX + i * (cardW1 + gap1);
            boolean active = vdSpecificStates[i];
            renderToggleBadge(graphics, pIcons[i], x, r1Y, cardW1, cardH, pNames[i], active,
                    createDossier(pNames[i], active ? activeTxt : disabledTxt, pDescs[i], clickToggle), mouseX, mouseY);
        }

        graphics.m_280430_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_(vdBadPowerups ? "combat_zone.vote.pwr.neg_on" : "combat_zone.vote.pwr.neg_off"), cx + 14, cy + 83, 0xFFFFFFFF);
        int cardW2 = 94, gap2 = 10;
        // Three badges of 94 with 10-pixel gaps make 302 pixels. Rows two and three both start at
        // r2StartX, so their columns line up.
        int r2StartX = cx + (cw - (cardW2 * 3 + gap2 * 2)) / 2;
        int r2Y = cy + 95;
        for (int i = 5; i < 8; i++) {
            int x = r2StartX + (i - 5) * (cardW2 + gap2);
            boolean active = vdSpecificStates[i];
            renderToggleBadge(graphics, pIcons[i], x, r2Y, cardW2, cardH, pNames[i], active,
                    createDossier(pNames[i], active ? activeTxt : disabledTxt, pDescs[i], clickToggle), mouseX, mouseY);
        }

        // Row three sits 47 pixels below row two, which is the 43-pixel badge height plus a
        // 4-pixel gap.
        int r3Y = cy + 142;
        for (int i = 8; i < 11; i++) {
            int x = r2StartX + (i - 8) * (cardW2 + gap2);
            boolean active = vdSpecificStates[i];
            renderToggleBadge(graphics, pIcons[i], x, r3Y, cardW2, cardH, pNames[i], active,
                    createDossier(pNames[i], active ? activeTxt : disabledTxt, pDescs[i], clickToggle), mouseX, mouseY);
        }
    }

    /**
     * Vertical card: the icon is centred 10 pixels from the top, followed by the title, subtitle
     * and tag at iconSize + 16, + 28 and + 40. With a 48 icon the tag sits 88 pixels down, inside
     * the 115-pixel health card. A null tag is skipped. The tooltip is recorded only while
     * hovered.
     */
    private void renderContentCard(GuiGraphics graphics, String iconId, int x, int y, int w, int h, String title, String subtitle, String tag, List<Component> tooltip, int mouseX, int mouseY, int iconSize) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = hovered ? 0xDD1E293B : 0x880F172A;
        int border = hovered ? 0xFFF59E0B : 0x33FFFFFF;

        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, border);

        // Centres the icon horizontally. For example, a 96-wide card with a 48 icon puts it 24
        // pixels in.
        int iconX = x + (w - iconSize) / 2;
        drawIcon(graphics, iconId, iconX, y + 10, iconSize);

        graphics.m_280137_(this.f_96547_, hovered ? "\u00A7e\u00A7l" + title : "\u00A7f\u00A7l" + title, x + w / 2, y + iconSize + 16, 0xFFFFFFFF);
        graphics.m_280137_(this.f_96547_, "\u00A77" + subtitle, x + w / 2, y + iconSize + 28, 0xFFAAAAAA);
        if (tag != null) {
            graphics.m_280137_(this.f_96547_, tag, x + w / 2, y + iconSize + 40, 0xFF888888);
        }

        if (hovered && tooltip != null) {
            this.activeTooltip = tooltip;
            this.tooltipMouseX = mouseX;
            this.tooltipMouseY = mouseY;
        }
    }

    /**
     * Draws the text as is when it fits, or when maxWidth is not positive. Otherwise it scales the
     * text down to fit, but never below 0.45. For a 134-pixel label in 67 pixels, the scale is 0.5
     * and the text moves down (1 − 0.5)·4 = 2 pixels to stay vertically centred in its line. Text
     * that needs less than 0.45 still overflows.
     */
    private void drawFittedString(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        int textW = this.f_96547_.m_92895_(text);
        if (textW > maxWidth && maxWidth > 0) {
            float scale = Math.max(0.45f, (float) maxWidth / (float) textW);
            // The transform is saved before translating and scaling and restored afterwards, so
            // the scaling does not affect anything drawn later. The text is then drawn at the
            // translated origin.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, y + (1.0f - scale) * 4.0f, 0.0f);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280488_(this.f_96547_, text, 0, 0, color);
            graphics.m_280168_().m_85849_();
        } else {
            graphics.m_280488_(this.f_96547_, text, x, y, color);
        }
    }

    /**
     * Centred version of drawFittedString. The translation goes to centerX before scaling, so the
     * shrunken text stays centred on the same x.
     */
    private void drawFittedCenteredString(GuiGraphics graphics, String text, int centerX, int y, int maxWidth, int color) {
        int textW = this.f_96547_.m_92895_(text);
        if (textW > maxWidth && maxWidth > 0) {
            float scale = Math.max(0.45f, (float) maxWidth / (float) textW);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(centerX, y + (1.0f - scale) * 4.0f, 0.0f);
            graphics.m_280168_().m_85841_(scale, scale, 1.0f);
            graphics.m_280137_(this.f_96547_, text, 0, 0, color);
            graphics.m_280168_().m_85849_();
        } else {
            graphics.m_280137_(this.f_96547_, text, centerX, y, color);
        }
    }

    /**
     * Horizontal card: the icon is at the left, centred vertically, with the title and subtitle to
     * its right, both fitted to the remaining width. For a 46-high card with a 28 icon, the icon
     * sits 9 pixels down. For a 154-wide card the text gets 112 pixels.
     */
    private void renderHorizontalCard(GuiGraphics graphics, String iconId, int x, int y, int w, int h, String title, String subtitle, List<Component> tooltip, int mouseX, int mouseY, int iconSize) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = hovered ? 0xDD1E293B : 0x880F172A;
        int border = hovered ? 0xFFF59E0B : 0x33FFFFFF;

        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, border);

        drawIcon(graphics, iconId, x + 6, y + (h - iconSize) / 2, iconSize);
        int textX = x + iconSize + 10;
        // The 14 covers the 6-pixel left inset plus 8 pixels of spacing and right margin, and the
        // width never drops below 20.
        int maxTextW = Math.max(20, w - (iconSize + 14));

        drawFittedString(graphics, hovered ? "\u00A7e\u00A7l" + title : "\u00A7f\u00A7l" + title, textX, y + 10, maxTextW, 0xFFFFFFFF);
        drawFittedString(graphics, "\u00A77" + subtitle, textX, y + 24, maxTextW, 0xFFAAAAAA);

        if (hovered && tooltip != null) {
            this.activeTooltip = tooltip;
            this.tooltipMouseX = mouseX;
            this.tooltipMouseY = mouseY;
        }
    }

    /**
     * On/off card. The background and border pick one of four colours, first by active and then by
     * hover. The second line shows the enabled or disabled translation, so the state can be read
     * without the colour.
     */
    private void renderToggleCard(GuiGraphics graphics, String iconId, int x, int y, int w, int h, String title, boolean active, List<Component> tooltip, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = active
            ? (hovered ? 0xDD163822 : 0x99132E1B)
            : (hovered ? 0xDD3B1D1D : 0x992B1515);
        int border = active
            ? (hovered ? 0xFF4ADE80 : 0xFF22C55E)
            : (hovered ? 0xFFF87171 : 0xFFEF4444);

        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, border);

        drawIcon(graphics, iconId, x + 6, y + 8, 32);
        // Text starts 44 pixels in, after the fixed 32 icon. A 148-wide card leaves 100 pixels
        // before shrinking begins.
        int maxTextW = Math.max(20, w - 48);
        drawFittedString(graphics, hovered ? "\u00A7e\u00A7l" + title : "\u00A7f\u00A7l" + title, x + 44, y + 10, maxTextW, 0xFFFFFFFF);
        drawFittedString(graphics, I18n.m_118938_(active ? "combat_zone.vote.toggle.enabled" : "combat_zone.vote.toggle.disabled", new Object[0]), x + 44, y + 26, maxTextW, 0xFFFFFFFF);

        if (hovered && tooltip != null) {
            this.activeTooltip = tooltip;
            this.tooltipMouseX = mouseX;
            this.tooltipMouseY = mouseY;
        }
    }

    /**
     * Greyed card for options that cannot be used while the master power-up toggle is off. The
     * subtitle gets a formatting code and a symbol in front of it. It still sets a tooltip on
     * hover, so the player can see why the card is locked.
     */
    private void renderLockedCard(GuiGraphics graphics, String iconId, int x, int y, int w, int h, String title, String subtitle, List<Component> tooltip, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = hovered ? 0xDD1F1F24 : 0x9918181E;
        int border = hovered ? 0xFF6B7280 : 0x444B5563;

        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, border);

        drawIcon(graphics, iconId, x + 6, y + 8, 32);
        int maxTextW = Math.max(20, w - 48);
        drawFittedString(graphics, "\u00A78" + title, x + 44, y + 10, maxTextW, 0xFFFFFFFF);
        drawFittedString(graphics, "\u00A7c\uD83D\uDD12 " + subtitle, x + 44, y + 26, maxTextW, 0xFFFFFFFF);

        if (hovered && tooltip != null) {
            this.activeTooltip = tooltip;
            this.tooltipMouseX = mouseX;
            this.tooltipMouseY = mouseY;
        }
    }

    /**
     * Compact toggle with the icon at the top and the title below it. Active badges keep the same
     * border whether hovered or not, while inactive ones show hover through the border.
     */
    private void renderToggleBadge(GuiGraphics graphics, String iconId, int x, int y, int w, int h, String title, boolean active, List<Component> tooltip, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = active
            ? (hovered ? 0xDD163822 : 0x99132E1B)
            : (hovered ? 0xDD2A1818 : 0x88111827);
        int border = active ? 0xFF22C55E : (hovered ? 0xFFF59E0B : 0x33FFFFFF);

        graphics.m_280509_(x, y, x + w, y + h, bg);
        graphics.m_280637_(x, y, w, h, border);

        // Icon ids prefixed with "item:" are drawn as item stacks from the registry
        if (iconId.startsWith("item:")) {
            // Removes the five characters of "item:" and looks up the rest as a registry id. If no
            // item is found, the badge is drawn with no icon.
            String itemId = iconId.substring(5);
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            if (item != null) {
                graphics.m_280480_(new ItemStack(item), x + (w - 16) / 2, y + 6);
            }
        } else {
            drawIcon(graphics, iconId, x + (w - 24) / 2, y + 4, 24);
        }
        
        // The title is scaled to fit w − 6 and never drawn above 0.8. For a 58-wide badge with an
        // 80-pixel title, the scale is 52 / 80 = 0.65. Math.max(1, …) avoids dividing by zero on
        // an empty title, and unlike drawFittedString there is no lower limit on the scale.
        int titleWidth = this.f_96547_.m_92895_(title);
        int maxAllowedWidth = w - 6; 
        float textScale = Math.min(0.8f, (float) maxAllowedWidth / Math.max(1, titleWidth));

        graphics.m_280168_().m_85836_();
        // Centres the title at the badge midpoint, 31 pixels below the top, just under the
        // 24-pixel icon drawn at +4.
        float textCenterX = x + (w / 2f);
        float textY = y + 31f;
        graphics.m_280168_().m_252880_(textCenterX, textY, 0f);
        graphics.m_280168_().m_85841_(textScale, textScale, 1f);
        graphics.m_280137_(this.f_96547_, (active ? "\u00A7a" : "\u00A77") + title, 0, 0, 0xFFFFFFFF);
        graphics.m_280168_().m_85849_();

        if (hovered && tooltip != null) {
            this.activeTooltip = tooltip;
            this.tooltipMouseX = mouseX;
            this.tooltipMouseY = mouseY;
        }
    }

    /**
     * Builds the tooltip line by line: a header formatted with the title, the classification in
     * brackets, a blank line, one line per newline-separated part of the description, another
     * blank line, and the click hint with an arrow in front. A two-line description therefore
     * gives seven lines.
     */
    private List<Component> createDossier(String title, String classification, String description, String clickHint) {
        List<Component> list = new ArrayList<>();
        list.add(net.minecraft.network.chat.Component.m_237110_("combat_zone.vote.dossier.header", new Object[]{title}));
        list.add(net.minecraft.network.chat.Component.m_237113_("\u00A78[" + classification + "]"));
        list.add(net.minecraft.network.chat.Component.m_237113_(""));
        for (String line : description.split("\n")) {
            list.add(net.minecraft.network.chat.Component.m_237113_("\u00A77" + line));
        }
        list.add(net.minecraft.network.chat.Component.m_237113_(""));
        list.add(net.minecraft.network.chat.Component.m_237113_("\u00A7a\u25B6 " + clickHint));
        return list;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            if (this.inSpecificPowerups) {
                this.inSpecificPowerups = false;
                return true;
            }
            // The same close call used by the sidebar close button and by vote(…, true).
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int totalW = Math.min(460, this.f_96543_ - 16);
        int totalH = Math.min(235, this.f_96544_ - 16);
        int startX = (this.f_96543_ - totalW) / 2;
        int startY = (this.f_96544_ - totalH) / 2;
        int sidebarW = 115;
        int contentX = startX + sidebarW + 1;
        int contentW = totalW - sidebarW - 1;

        List<Category> categories = getActiveCategories();

        int itemH = 30;
        int itemW = sidebarW - 10;
        int itemX = startX + 5;
        int listY = startY + 32;

        for (int i = 0; i < categories.size(); i++) {
            int itemY = listY + (i * (itemH + 4));
            if (isInside(mouseX, mouseY, itemX, itemY, itemW, itemH)) {
                // Switching category always leaves the per-item view, so returning to POWERUPS
                // starts at the overview.
                this.selectedCategory = categories.get(i);
                this.inSpecificPowerups = false;
                return true;
            }
        }

        int closeBtnY = startY + totalH - 24;
        if (isInside(mouseX, mouseY, itemX, closeBtnY, itemW, 16)) {
            this.m_7379_();
            return true;
        }

        int areaY = startY + 28;
        // Locals declared in the HEALTH case, such as cardW, cardH, gap, sx and y, are in scope
        // for the whole switch. Later cases assign them again instead of declaring new ones, and
        // each case assigns them before reading.
        switch (selectedCategory) {
            case HEALTH:
                int cardW = 96;
                int cardH = 115;
                int gap = 12;
                int sx = contentX + (contentW - (cardW * 3 + gap * 2)) / 2;
                int y = areaY + 20;
                if (isInside(mouseX, mouseY, sx, y, cardW, cardH)) {
                    // The two-argument vote closes the screen, so single-choice categories allow
                    // one vote per opening.
                    vote("HEALTH", 0);
                    return true;
                }
                if (isInside(mouseX, mouseY, sx + cardW + gap, y, cardW, cardH)) {
                    vote("HEALTH", 1);
                    return true;
                }
                if (isInside(mouseX, mouseY, sx + (cardW + gap) * 2, y, cardW, cardH)) {
                    vote("HEALTH", 2);
                    return true;
                }
                break;
            case PLAYTIME:
                int[] times = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
                // Seconds for each minute option in the same order as times, which is the minute
                // count times 60. For example, the 35-minute card sends TIME 2100.
                int[] secs = {300, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600};
                int cols = 4;
                cardW = 74;
                cardH = 34;
                int gapX = 8;
                int gapY = 8;
                sx = contentX + (contentW - (cols * cardW + (cols - 1) * gapX)) / 2;
                int sy = areaY + 16;
                for (int i = 0; i < times.length; i++) {
                    int col = i % cols;
                    int row = i / cols;
                    int x = sx + col * (cardW + gapX);
                    int yy = sy + row * (cardH + gapY);
                    if (isInside(mouseX, mouseY, x, yy, cardW, cardH)) {
                        vote("TIME", secs[i]);
                        return true;
                    }
                }
                break;
            case PHYSICS:
                int colW = 154;
                cardH = 46;
                gapX = 8;
                int leftX = contentX + (contentW - (colW * 2 + gapX)) / 2;
                int rightX = leftX + colW + gapX;
                // The top-left card is drawn as low gravity and sends GRAVITY 1. The one below
                // sends 0.
                if (isInside(mouseX, mouseY, leftX, areaY + 18, colW, cardH)) {
                    vote("GRAVITY", 1);
                    return true;
                }
                if (isInside(mouseX, mouseY, leftX, areaY + 70, colW, cardH)) {
                    vote("GRAVITY", 0);
                    return true;
                }
                if (isInside(mouseX, mouseY, rightX, areaY + 18, colW, cardH)) {
                    vote("FALL_DAMAGE", 1);
                    return true;
                }
                if (isInside(mouseX, mouseY, rightX, areaY + 70, colW, cardH)) {
                    vote("FALL_DAMAGE", 0);
                    return true;
                }
                break;
            case EFFECTS:
                int speedW = 102;
                int speedH = 46;
                int gapS = 6;
                int startSpeedX = contentX + (contentW - (speedW * 3 + gapS * 2)) / 2;
                int speedY = areaY + 17;
                if (isInside(mouseX, mouseY, startSpeedX, speedY, speedW, speedH)) {
                    vote("SPEED", 0);
                    return true;
                }
                if (isInside(mouseX, mouseY, startSpeedX + speedW + gapS, speedY, speedW, speedH)) {
                    vote("SPEED", 1);
                    return true;
                }
                if (isInside(mouseX, mouseY, startSpeedX + (speedW + gapS) * 2, speedY, speedW, speedH)) {
                    vote("SPEED", 2);
                    return true;
                }
                // Must match renderEffectsContent: header at +76 and cards 13 pixels below it.
                int glowY = areaY + 76;
                int glowW = 156;
                int glowH = 46;
                int gapG = 6;
                int startGlowX = contentX + (contentW - (glowW * 2 + gapG)) / 2;
                if (isInside(mouseX, mouseY, startGlowX, glowY + 13, glowW, glowH)) {
                    vote("GLOWING", 1);
                    return true;
                }
                if (isInside(mouseX, mouseY, startGlowX + glowW + gapG, glowY + 13, glowW, glowH)) {
                    vote("GLOWING", 0);
                    return true;
                }
                break;
            case KILLS:
                List<Integer> opts = getKillOptions();
                cols = 5;
                cardW = 56;
                cardH = 22;
                gapX = 6;
                gapY = 4;
                sx = contentX + (contentW - (cols * cardW + (cols - 1) * gapX)) / 2;
                sy = areaY + 10;
                for (int i = 0; i < opts.size(); i++) {
                    int col = i % cols;
                    int row = i / cols;
                    int x = sx + col * (cardW + gapX);
                    int yy = sy + row * (cardH + gapY);
                    if (isInside(mouseX, mouseY, x, yy, cardW, cardH)) {
                        // Sends the displayed kill count itself, not its index.
                        vote("LIMIT", opts.get(i));
                        return true;
                    }
                }
                break;
            case MAX_WAVES:
                opts = getKillOptions();
                cols = 4;
                cardW = 74;
                cardH = 36;
                gapX = 8;
                gapY = 8;
                sx = contentX + (contentW - (cols * cardW + (cols - 1) * gapX)) / 2;
                sy = areaY + 20;
                for (int i = 0; i < opts.size(); i++) {
                    int col = i % cols;
                    int row = i / cols;
                    int x = sx + col * (cardW + gapX);
                    int yy = sy + row * (cardH + gapY);
                    if (isInside(mouseX, mouseY, x, yy, cardW, cardH)) {
                        // Sends the list value, so the unlimited card sends -1.
                        vote("MAX_WAVES", opts.get(i));
                        return true;
                    }
                }
                break;
            case DIFFICULTY:
                cardW = 62;
                cardH = 118;
                gap = 5;
                sx = contentX + (contentW - (5 * cardW + 4 * gap)) / 2;
                y = areaY + 18;
                for (int i = 0; i < 5; i++) {
                    int x = sx + i * (cardW + gap);
                    if (isInside(mouseX, mouseY, x, y, cardW, cardH)) {
                        // Sends the card position 0–4. The solo or group price tables do not
                        // change what is sent.
                        vote("DIFFICULTY", i);
                        return true;
                    }
                }
                break;
            case POWERUPS:
                if (inSpecificPowerups) {
                    int backBtnX = contentX + 12;
                    int backBtnY = areaY + 4;
                    // Goes back to the overview without sending anything.
                    if (isInside(mouseX, mouseY, backBtnX, backBtnY, 90, 18)) {
                        this.inSpecificPowerups = false;
                        return true;
                    }
                    int cardW1 = 58, cardH1 = 43, gap1 = 6;
                    int r1StartX = contentX + (contentW - (cardW1 * 5 + gap1 * 4)) / 2;
                    int r1Y = areaY + 36;
                    for (int i = 0; i < 5; i++) {
                        int x = r1StartX + i * (cardW1 + gap1);
                        if (isInside(mouseX, mouseY, x, r1Y, cardW1, cardH1)) {
                            // Flips one item and its saved copy, then sends the packed value
                            // without closing. For example, turning index 3 on sends 31, and
                            // turning index 10 off sends 100.
                            vdSpecificStates[i] = !vdSpecificStates[i];
                            savedVdSpecificStates[i] = vdSpecificStates[i];
                            // Value packs the power-up index and its new state: index * 10 + (1 = on, 0 = off)
                            vote("VD_SPECIFIC_POWERUP", i * 10 + (vdSpecificStates[i] ? 1 : 0), false);
                            
                            // The good aggregate follows the first-row entries only. It is true
                            // when any of indices 0–4 is on; the server recomputes its own from
                            // the VD_SPECIFIC_POWERUP vote.
                            boolean anyGood = false;
                            for (int k = 0; k < 5; k++) { if (vdSpecificStates[k]) { anyGood = true; break; } }
                            // Only the local aggregate and its saved copy change here. No
                            // VD_GOOD_POWERUPS vote is sent for it.
                            if (vdGoodPowerups != anyGood) {
                                vdGoodPowerups = anyGood;
                                savedVdGoodPowerups = anyGood;
                            }
                            return true;
                        }
                    }
                    int cardW2 = 94, gap2 = 10;
                    int r2StartX = contentX + (contentW - (cardW2 * 3 + gap2 * 2)) / 2;
                    int r2Y = areaY + 95;
                    for (int i = 5; i < 8; i++) {
                        int x = r2StartX + (i - 5) * (cardW2 + gap2);
                        if (isInside(mouseX, mouseY, x, r2Y, cardW2, cardH1)) {
                            vdSpecificStates[i] = !vdSpecificStates[i];
                            savedVdSpecificStates[i] = vdSpecificStates[i];
                            vote("VD_SPECIFIC_POWERUP", i * 10 + (vdSpecificStates[i] ? 1 : 0), false);
                            
                            // The bad aggregate covers indices 5–10, which spans both lower rows.
                            // It is recomputed after every second-row flip.
                            boolean anyBad = false;
                            for (int k = 5; k < 11; k++) { if (vdSpecificStates[k]) { anyBad = true; break; } }
                            if (vdBadPowerups != anyBad) {
                                vdBadPowerups = anyBad;
                                savedVdBadPowerups = anyBad;
                            }
                            return true;
                        }
                    }
                    int r3Y = areaY + 142;
                    for (int i = 8; i < 11; i++) {
                        int x = r2StartX + (i - 8) * (cardW2 + gap2);
                        if (isInside(mouseX, mouseY, x, r3Y, cardW2, cardH1)) {
                            vdSpecificStates[i] = !vdSpecificStates[i];
                            savedVdSpecificStates[i] = vdSpecificStates[i];
                            vote("VD_SPECIFIC_POWERUP", i * 10 + (vdSpecificStates[i] ? 1 : 0), false);
                            
                            // Third-row flips recompute the same bad aggregate as the second row,
                            // because both rows fall within indices 5–10.
                            boolean anyBad = false;
                            for (int k = 5; k < 11; k++) { if (vdSpecificStates[k]) { anyBad = true; break; } }
                            if (vdBadPowerups != anyBad) {
                                vdBadPowerups = anyBad;
                                savedVdBadPowerups = anyBad;
                            }
                            return true;
                        }
                    }
                } else {
                    int cardW3 = 148;
                    int cardH3 = 48;
                    int gapX3 = 10;
                    int pwrLeftX = contentX + (contentW - (cardW3 * 2 + gapX3)) / 2;
                    int pwrRightX = pwrLeftX + cardW3 + gapX3;

                    // The master toggle always responds, even when it is off. Turning it off
                    // closes the per-item view and clears every flag. Turning it on sets all
                    // eleven items on. Either way only one VD_POWERUPS packet is sent, without any
                    // per-item votes, and the screen stays open.
                    if (isInside(mouseX, mouseY, pwrLeftX, areaY + 14, cardW3, cardH3)) {
                        this.vdPowerups = !this.vdPowerups;
                        savedVdPowerups = this.vdPowerups;
                        if (!this.vdPowerups) {
                            this.inSpecificPowerups = false;
                            this.vdGoodPowerups = false;
                            this.vdBadPowerups = false;
                            savedVdGoodPowerups = false;
                            savedVdBadPowerups = false;
                            java.util.Arrays.fill(this.vdSpecificStates, false);
                            java.util.Arrays.fill(savedVdSpecificStates, false);
                            vote("VD_POWERUPS", 0, false);
                        } else {
                            this.vdGoodPowerups = true;
                            this.vdBadPowerups = true;
                            savedVdGoodPowerups = true;
                            savedVdBadPowerups = true;
                            java.util.Arrays.fill(this.vdSpecificStates, true);
                            java.util.Arrays.fill(savedVdSpecificStates, true);
                            vote("VD_POWERUPS", 1, false);
                        }
                        return true;
                    }

                    // The other three overview cards only respond while the master toggle is on,
                    // which matches the locked drawing.
                    if (this.vdPowerups) {
                        if (isInside(mouseX, mouseY, pwrRightX, areaY + 14, cardW3, cardH3)) {
                            // Setting all five good items to the new state sends five
                            // VD_SPECIFIC_POWERUP packets (k·10 + 0 or 1), followed by one
                            // VD_GOOD_POWERUPS packet, six in all.
                            this.vdGoodPowerups = !this.vdGoodPowerups;
                            savedVdGoodPowerups = this.vdGoodPowerups;
                            for (int k = 0; k < 5; k++) {
                                this.vdSpecificStates[k] = this.vdGoodPowerups;
                                savedVdSpecificStates[k] = this.vdGoodPowerups;
                                vote("VD_SPECIFIC_POWERUP", k * 10 + (this.vdGoodPowerups ? 1 : 0), false);
                            }
                            vote("VD_GOOD_POWERUPS", this.vdGoodPowerups ? 1 : 0, false);
                            return true;
                        } else if (isInside(mouseX, mouseY, pwrLeftX, areaY + 72, cardW3, cardH3)) {
                            // Same pattern for items 5–10: six per-item packets followed by
                            // VD_BAD_POWERUPS, seven in all.
                            this.vdBadPowerups = !this.vdBadPowerups;
                            savedVdBadPowerups = this.vdBadPowerups;
                            for (int k = 5; k < 11; k++) {
                                this.vdSpecificStates[k] = this.vdBadPowerups;
                                savedVdSpecificStates[k] = this.vdBadPowerups;
                                vote("VD_SPECIFIC_POWERUP", k * 10 + (this.vdBadPowerups ? 1 : 0), false);
                            }
                            vote("VD_BAD_POWERUPS", this.vdBadPowerups ? 1 : 0, false);
                            return true;
                        } else if (isInside(mouseX, mouseY, pwrRightX, areaY + 72, cardW3, cardH3)) {
                            // Only changes the view. Nothing is sent until an individual badge is
                            // clicked.
                            this.inSpecificPowerups = true;
                            return true;
                        }
                    }
                }
                break;
        }

        // Clicks that do not hit any card here are passed to the base class.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Both edges are included, so a 74-wide card at x = 100 accepts 100 to 174, which is 75
     * columns. Cards next to each other are separated by gaps, so one point never hits two cards.
     */
    private static boolean isInside(double mx, double my, int x, int y, int w, int h) {
        return mx >= (double)x && mx <= (double)(x + w) && my >= (double)y && my <= (double)(y + h);
    }

    /**
     * Sends the category name and integer value through the mod's network channel and then closes
     * the screen if asked. The packet is sent before closing, so it goes out even though the
     * screen is being removed.
     */
    private void vote(String cat, int val, boolean close) {
        PacketHandler.INSTANCE.sendToServer(new SubmitVotePacket(cat, val));
        if (close) {
            this.m_7379_();
        }
    }

    /**
     * Closing shortcut used by every single-choice category. The power-up paths call the
     * three-argument form with false instead.
     */
    private void vote(String cat, int val) {
        vote(cat, val, true);
    }

    /**
     * Builds a new list on every call. Village defense gets 5 to 50 in steps of 5 plus one
     * unlimited entry, which is 11 values. Every other mode gets 5 to 175 in steps of 5, which is
     * 35 values. The draw pass and the click handler each call this, so they agree because mode
     * never changes.
     */
    private List<Integer> getKillOptions() {
        List<Integer> list = new ArrayList<>();
        if ("VILLAGE_DEFENSE".equals(mode)) {
            for (int i = 5; i <= 50; i += 5) list.add(i);
            // -1 stands for an unlimited number of waves
            list.add(-1);
        } else {
            for (int i = 5; i <= 175; i += 5) list.add(i);
        }
        return list;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
