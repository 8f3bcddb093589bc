/*
 * Groups the arenas from an arena list into categories of game modes, shows those modes in a
 * scrollable sidebar, and shows the selected mode's arenas as a three-card carousel. The carousel
 * is filtered by a search box and sorted with favorites first. populateCategories builds the
 * categories from allArenas, both at construction and in updateArenas. Drawing and click handling
 * each recompute the same layout numbers and the same filtered list, so their geometry must be
 * changed together. Clicks can join a chosen arena or a random one of the mode, toggle a favorite
 * through FavoritesManager, or open another screen. The selection indexes and the two scroll
 * offsets are state that both drawing and input read.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.config.CombatZoneConfig;
import com.zenvavex.combatzone.network.ArenaListPacket;
import com.zenvavex.combatzone.network.JoinArenaPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class JoinGuiScreen extends Screen {
    /**
     * Kept by reference, not copied. updateArenas clears and refills this same list, so the list
     * passed in must be mutable. hasAnyArena returns false when it is null.
     */
    private final List<ArenaListPacket.ArenaInfo> allArenas;
    private final List<Category> categories = new ArrayList<>();
    /**
     * When false, cards draw no map name strip. The search filter still matches on mapName either
     * way.
     */
    private final boolean revealMapNames;
    /**
     * Index into categories. selectedModeIndex indexes that category's modes. populateCategories
     * resets either index to 0 when it falls out of range.
     */
    private int selectedCategoryIndex = 0;
    private int selectedModeIndex = 0;
    /**
     * Index in the filtered list of the first card shown. It is reset to 0 when a mode is picked
     * or when the search box takes input.
     */
    private int scrollOffset = 0;
    /**
     * Pixel offset of the sidebar list. renderSidebar caps it at maxScroll, and the scroll handler
     * keeps it between 0 and maxScroll.
     */
    private int sidebarScrollOffset = 0;
    private EditBox searchBox;

    /**
     * name is a translation key. Modes keep the order in which they were added, and that order is
     * both the sidebar order and the index order used by selectedModeIndex.
     */
    private static class Category {
        public String name;
        public List<Mode> modes = new ArrayList<>();
        public Category(String name) { this.name = name; }
        public void addMode(String id, String name, String desc) {
            modes.add(new Mode(id, name, desc));
        }
    }

    /**
     * id is compared case-insensitively with each arena's mode. name and description are
     * translation keys.
     */
    private static class Mode {
        public String id;
        public String name;
        public String description;
        public Mode(String id, String name, String desc) {
            this.id = id; this.name = name; this.description = desc;
        }
    }

    /**
     * Favorites are loaded once here, before any frame sorts the carousel by favorite.
     */
    protected JoinGuiScreen(List<ArenaListPacket.ArenaInfo> arenas, boolean revealMapNames) {
        super(Component.m_237115_("combat_zone.ui.join.title"));
        this.allArenas = arenas;
        this.revealMapNames = revealMapNames;
        FavoritesManager.load();
        populateCategories();
    }

    /**
     * A mode is listed only when at least one arena matches it, always in this fixed order, and a
     * category with no modes is left out. For example, arenas only in TDM and VILLAGE_DEFENSE give
     * two categories, each holding one mode.
     */
    private void populateCategories() {
        categories.clear();

        // Multiplayer Category
        Category multi = new Category("combat_zone.ui.join.cat_multiplayer");
        if (hasAnyArena("GUNGAME")) multi.addMode("GUNGAME", "combat_zone.mode_gungame", "combat_zone.mode_gungame_desc");
        if (hasAnyArena("ARMS_RACE")) multi.addMode("ARMS_RACE", "combat_zone.mode_arms_race", "combat_zone.mode_arms_race_desc");
        if (hasAnyArena("DM")) multi.addMode("DM", "combat_zone.mode_dm", "combat_zone.mode_dm_desc");
        if (hasAnyArena("TDM")) multi.addMode("TDM", "combat_zone.mode_tdm", "combat_zone.mode_tdm_desc");
        if (hasAnyArena("KC")) multi.addMode("KC", "combat_zone.mode_kc", "combat_zone.mode_kc_desc");
        if (!multi.modes.isEmpty()) categories.add(multi);

        // Singleplayer Category
        Category single = new Category("combat_zone.ui.join.cat_pve");
        if (hasAnyArena("VILLAGE_DEFENSE")) single.addMode("VILLAGE_DEFENSE", "combat_zone.mode_village_defense", "combat_zone.mode_village_defense_desc");
        if (!single.modes.isEmpty()) categories.add(single);

        // The category index is fixed first, so the mode index is then checked against the
        // category that will really be shown. If the category drops back to 0, the mode index is
        // checked against category 0's modes.
        if (selectedCategoryIndex >= categories.size()) selectedCategoryIndex = 0;
        if (!categories.isEmpty()) {
            Category cat = categories.get(selectedCategoryIndex);
            if (selectedModeIndex >= cat.modes.size()) selectedModeIndex = 0;
        }
    }

    /**
     * Arenas with a null mode never match. A request for DM also accepts arenas whose mode is
     * DEATHMATCH, and the carousel filters repeat the same rule.
     */
    private boolean hasAnyArena(String modeId) {
        if (allArenas == null) return false;
        return allArenas.stream().anyMatch(a -> {
            if (a.mode == null) return false;
            if (a.mode.equalsIgnoreCase(modeId)) return true;
            // Arenas with mode DEATHMATCH also count as DM
            if (modeId.equalsIgnoreCase("DM") && a.mode.equalsIgnoreCase("DEATHMATCH")) return true;
            return false;
        });
    }

    /**
     * Builds a new screen on each call and passes it to m_91152_.
     */
    public static void open(List<ArenaListPacket.ArenaInfo> arenas, boolean revealMapNames) {
        Minecraft.m_91087_().m_91152_(new JoinGuiScreen(arenas, revealMapNames));
    }

    /**
     * Refills the shared list in place and rebuilds the categories. Selection indexes survive when
     * still in range, and scrollOffset is left as it is.
     */
    public void updateArenas(List<ArenaListPacket.ArenaInfo> arenas) {
        allArenas.clear();
        allArenas.addAll(arenas);
        populateCategories();
    }

    @Override
    protected void m_7856_() {
        // The box's right edge ends at f_96543_ minus 30, the same edge as the quick join button.
        // At y 140 it sits below that button, which spans y 100 to 130.
        int searchW = 140;
        int searchH = 20;
        searchBox = new EditBox(this.f_96547_, f_96543_ - searchW - 30, 140, searchW, searchH, Component.m_237115_("combat_zone.ui.join.search"));
        searchBox.m_94199_(20);
        searchBox.m_257771_(Component.m_237115_("combat_zone.ui.join.search_hint"));
        this.m_7787_(searchBox);
    }

    /**
     * Must follow the same y steps as renderSidebar and the sidebar click loop: 10 at the start,
     * then 20 per title, 20 per mode and 10 per gap. For example, one category with five modes and
     * one with a single mode give 10 + 130 + 50 = 190.
     */
    private int getSidebarTotalHeight() {
        int h = 10;
        for (Category cat : categories) {
            h += 20; // Category title space
            h += cat.modes.size() * 20; // Modes
            h += 10; // Gap after category
        }
        return h;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (CombatZoneConfig.useModernBackground) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280163_(CustomMainMenuScreen.BACKGROUND, 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_, this.f_96544_);
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xD00A0C14); // 0xD0 is ~82% opacity
        } else {
            this.m_280273_(graphics);
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xCC000000); // 80% opacity background
        }

        // These equal margin(). The click and scroll handlers hardcode the same 20.
        int left = 20;
        int top = 20;

        // Render Sidebar
        renderSidebar(graphics, left, top, mouseX, mouseY);

        // Render Right Panel (Header & Grid)
        renderHeader(graphics, 160, top + 20);
        searchBox.m_88315_(graphics, mouseX, mouseY, partialTick);

        renderQuickJoinButton(graphics, mouseX, mouseY);

        renderMapSelection(graphics, 160, 180, mouseX, mouseY);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * For example, with f_96544_ at 240: panelY is 35 and panelHeight is 185. clipBottom is then
     * 162 and the scrollable height is 127. With a total height of 190, maxScroll is 63.
     */
    private void renderSidebar(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        int panelY = top + 15;
        int panelHeight = f_96544_ - margin() * 2 - 15;

        // Translucent dark background for sidebar
        graphics.m_280509_(left, panelY, left + 120, panelY + panelHeight, 0x550B0F19);

        // Subtle outline
        graphics.m_280637_(left, panelY, 120, panelHeight, 0x22FFFFFF);

        // Space reserved at the bottom for the button dock
        int dockHeight = 58;
        int clipBottom = panelY + panelHeight - dockHeight;
        int scrollablePanelHeight = panelHeight - dockHeight;

        // Calculate Max Scroll
        int totalHeight = getSidebarTotalHeight();
        int maxScroll = Math.max(0, totalHeight - scrollablePanelHeight);
        // Only the upper bound is applied here. It pulls the offset back when the panel grows
        // taller or categories are removed.
        if (sidebarScrollOffset > maxScroll) sidebarScrollOffset = maxScroll;

        // Enable Scissor for smooth clipping
        graphics.m_280588_(left + 1, panelY + 1, left + 119, clipBottom - 1);

        // The starting 10 matches the initial 10 in getSidebarTotalHeight, so the last row lines
        // up with maxScroll.
        int y = panelY + 10 - sidebarScrollOffset;

        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            boolean catSelected = (i == selectedCategoryIndex);

            graphics.m_280430_(this.f_96547_, Component.m_237115_(cat.name).m_6881_().m_130940_(ChatFormatting.GRAY), left + 10, y, 0xFFFFFFFF);
            y += 20;

            for (int j = 0; j < cat.modes.size(); j++) {
                Mode mode = cat.modes.get(j);
                boolean modeSelected = catSelected && j == selectedModeIndex;

                // A row's hit box spans 2 pixels above the text to 12 below it, the same box the
                // click handler tests.
                boolean isHovered = mouseX >= left + 5 && mouseX <= left + 115 &&
                        mouseY >= y - 2 && mouseY <= y + 12;
                // Ensure hover only works within visible clip area
                boolean trueHover = isHovered && mouseY >= panelY + 1 && mouseY <= clipBottom - 1;

                if (modeSelected) {
                    graphics.m_280509_(left + 5, y - 2, left + 115, y + 12, 0x443B82F6);
                    graphics.m_280509_(left + 5, y - 2, left + 7, y + 12, 0xFF3B82F6); // Blue accent
                    graphics.m_280430_(this.f_96547_, Component.m_237115_(mode.name), left + 15, y, 0xFFFFFFFF);
                } else {
                    if (trueHover) graphics.m_280509_(left + 5, y - 2, left + 115, y + 12, 0x1AFFFFFF);
                    graphics.m_280430_(this.f_96547_, Component.m_237115_(mode.name), left + 15, y, 0xFF888888);
                }
                y += 20;
            }
            y += 10;
        }

        // Ends the clipping before the scrollbar and dock are drawn, because both lie outside the
        // clipped rectangle.
        graphics.m_280618_();

        // Draw Scrollbar
        if (maxScroll > 0) {
            int sbX = left + 116;
            int sbY = panelY + 2;
            int sbHeight = scrollablePanelHeight - 4;
            // The thumb size follows the visible share of the list, with a floor of 10. For
            // example, sbHeight 123 and totalHeight 190 give 123*123/190 = 79.
            int thumbHeight = Math.max(10, (int)((double)sbHeight * sbHeight / totalHeight));
            // maxScroll is above 0 inside this branch, so the division is defined. Offset 63 of 63
            // puts the thumb 123 - 79 = 44 pixels down, at the bottom of the track.
            int thumbY = sbY + (int)((double)sidebarScrollOffset / maxScroll * (sbHeight - thumbHeight));

            graphics.m_280509_(sbX, sbY, sbX + 2, sbY + sbHeight, 0x11FFFFFF);
            graphics.m_280509_(sbX, thumbY, sbX + 2, thumbY + thumbHeight, 0x66FFFFFF);
        }

        // --- Operator Dock Button ---
        graphics.m_280509_(left + 6, clipBottom + 1, left + 114, clipBottom + 2, 0x33FFFFFF); // Top divider

        int btnW = 108;
        int btnH = 20;
        int btnX = left + 6;

        // Skin Shop / Operator Button
        int shopBtnY = clipBottom + 7;
        boolean isShopHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= shopBtnY && mouseY <= shopBtnY + btnH;
        int shopBg = isShopHovered ? 0xDD92400E : 0x8878350F;
        int shopBorder = isShopHovered ? 0xFFFBBF24 : 0xFFF59E0B;
        graphics.m_280509_(btnX, shopBtnY, btnX + btnW, shopBtnY + btnH, shopBg);
        graphics.m_280637_(btnX, shopBtnY, btnW, btnH, shopBorder);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.skin_shop"), btnX + (btnW / 2), shopBtnY + 6, 0xFFFFFFFF);

        // Achievements Button
        int achBtnY = shopBtnY + 24;
        boolean isAchHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= achBtnY && mouseY <= achBtnY + btnH;
        int achBg = isAchHovered ? 0xDD1E40AF : 0x881E3A8A;
        int achBorder = isAchHovered ? 0xFF60A5FA : 0xFF3B82F6;
        graphics.m_280509_(btnX, achBtnY, btnX + btnW, achBtnY + btnH, achBg);
        graphics.m_280637_(btnX, achBtnY, btnW, btnH, achBorder);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.achievements"), btnX + (btnW / 2), achBtnY + 6, 0xFFFFFFFF);
    }

    private int margin() { return 20; }

    /**
     * Shows a no-arenas message when there are no categories. Otherwise it shows the selected
     * mode's name and up to five wrapped lines of its description.
     */
    private void renderHeader(GuiGraphics graphics, int x, int y) {
        if (categories.isEmpty() || selectedCategoryIndex >= categories.size()) {
            graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.no_arenas"), x, y, 0xFFFFFFFF);
            graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.create_hint"), x, y + 15, 0xFFFFFFFF);
            return;
        }

        Category cat = categories.get(selectedCategoryIndex);
        if (cat.modes.isEmpty() || selectedModeIndex >= cat.modes.size()) return;

        Mode mode = cat.modes.get(selectedModeIndex);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(3.0f, 3.0f, 1.0f);
        // Use translated name from langs directly
        graphics.m_280488_(this.f_96547_, Component.m_237115_(mode.name).getString(), x / 3, y / 3, 0xFFFFFFFF);
        graphics.m_280168_().m_85849_();

        // Description - Uses dynamic width and wraps text to prevent truncation
        y += 35;
        // For example, f_96543_ 480 with x 160 gives 140. The floor of 120 keeps narrow windows
        // readable.
        int descWidth = Math.max(120, this.f_96543_ - x - 180); // Leave 180px space on right side
        List<String> lines = wrapText(Component.m_237115_(mode.description).getString(), descWidth);
        // Lines beyond the fifth are dropped.
        int maxLines = 5;
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.m_280488_(this.f_96547_, "§7" + lines.get(i), x, y, 0xFFFFFFFF);
            y += 12;
        }
    }

    /**
     * Greedy wrap on single spaces: a word joins the line only while the joined width stays
     * strictly below maxWidth. A single word wider than maxWidth still gets its own line. An empty
     * text splits into one empty word and returns an empty list.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            if (currentLine.length() == 0) {
                currentLine.append(word);
            } else if (f_96547_.m_92895_(currentLine + " " + word) < maxWidth) {
                currentLine.append(" ").append(word);
            } else {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            }
        }
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        return lines;
    }

    private void renderMapSelection(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        if (categories.isEmpty() || selectedCategoryIndex >= categories.size()) {
            graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.no_modes"), x, y, 0xFFFFFFFF);
            return;
        }

        Category cat = categories.get(selectedCategoryIndex);
        if (cat.modes.isEmpty() || selectedModeIndex >= cat.modes.size()) return;

        Mode mode = cat.modes.get(selectedModeIndex);
        String currentModeId = mode.id;

        // An empty query matches every arena, because every string contains the empty string.
        String query = searchBox.m_94155_().toLowerCase();
        List<ArenaListPacket.ArenaInfo> filtered = allArenas.stream()
                .filter(a -> a.mode.equalsIgnoreCase(currentModeId) || (currentModeId.equalsIgnoreCase("DM") && a.mode.equalsIgnoreCase("DEATHMATCH")))
                .filter(a -> a.mapName.toLowerCase().contains(query))
                .sorted((a1, a2) -> {
                    boolean fav1 = FavoritesManager.isFavorite(a1.id);
                    boolean fav2 = FavoritesManager.isFavorite(a2.id);
                    if (fav1 && !fav2) return -1;
                    if (!fav1 && fav2) return 1;
                    return a1.mapName.compareToIgnoreCase(a2.mapName);
                })
                .collect(Collectors.toList());

        int cardSpacing = 15;
        int visible = 3;
        int mapsW = f_96543_ - x - 40;
        // Three cards share the width after two 15-pixel gaps. For example, f_96543_ 480 gives
        // mapsW 280, cardWidth (280 - 30) / 3 = 83 and cardHeight 46.
        int cardWidth = (mapsW - (visible - 1) * cardSpacing) / visible;
        int cardHeight = (int)(cardWidth * 0.5625); // 16:9 Aspect Ratio

        // Draw Arrows
        int arrowMargin = 2;
        int arrowX = x - 20 + arrowMargin;
        // Placed just past the third card's trailing gap. With the numbers above it is 160 + 3 *
        // 98 + 2 = 456.
        int rightX = x + (visible * (cardWidth + cardSpacing)) + arrowMargin;
        int arrowY = y + cardHeight / 2;

        if (scrollOffset > 0) {
            boolean hover = mouseX >= arrowX && mouseX <= arrowX + 16 && mouseY >= arrowY - 15 && mouseY <= arrowY + 15;
            graphics.m_280488_(this.f_96547_, "§l<", arrowX + 4, arrowY - 4, hover ? 0xFFFFFFFF : 0xFF888888);
        }
        // The right arrow appears only while cards remain past the three shown.
        if (scrollOffset + visible < filtered.size()) {
            boolean hover = mouseX >= rightX && mouseX <= rightX + 16 && mouseY >= arrowY - 15 && mouseY <= arrowY + 15;
            graphics.m_280488_(this.f_96547_, "§l>", rightX + 4, arrowY - 4, hover ? 0xFFFFFFFF : 0xFF888888);
        }

        for (int i = 0; i < visible; i++) {
            int actualIndex = i + scrollOffset;
            if (actualIndex >= filtered.size()) break;

            ArenaListPacket.ArenaInfo arena = filtered.get(actualIndex);
            int cardX = x + i * (cardWidth + cardSpacing);

            boolean isHovered = mouseX >= cardX && mouseX <= cardX + cardWidth && mouseY >= y && mouseY <= y + cardHeight;

            // A null texture means no thumbnail is available, so a dark placeholder with a
            // centered label is drawn.
            ResourceLocation texture = ThumbnailManager.getThumbnail(arena.thumbnail);
            if (texture != null) {
                graphics.m_280163_(texture, cardX, y, 0.0F, 0.0F, cardWidth, cardHeight, cardWidth, cardHeight);
            } else {
                graphics.m_280509_(cardX, y, cardX + cardWidth, y + cardHeight, 0xFF111111);
                Component placeholder = Component.m_237115_("combat_zone.ui.join.no_thumbnail");
                int phWidth = this.f_96547_.m_92852_(placeholder);
                int maxPhWidth = Math.max(20, cardWidth - 8);
                if (phWidth <= maxPhWidth) {
                    graphics.m_280653_(this.f_96547_, placeholder, cardX + cardWidth / 2, y + cardHeight / 2 - 4, 0xFF444444);
                } else {
                    // Shrinks a label that is too wide to fit, but never below 0.55. The pose is
                    // moved to the card centre first and the text is drawn at 0,0, so it stays
                    // centred after scaling, and the 4-pixel lift is scaled to match.
                    float phScale = Math.max(0.55f, (float) maxPhWidth / (float) phWidth);
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(cardX + cardWidth / 2.0f, y + cardHeight / 2.0f - 4.0f * phScale, 0.0F);
                    graphics.m_280168_().m_85841_(phScale, phScale, 1.0f);
                    graphics.m_280653_(this.f_96547_, placeholder, 0, 0, 0xFF444444);
                    graphics.m_280168_().m_85849_();
                }
            }

            // Card Border & Highlight
            int borderColor = isHovered ? 0xFF3B82F6 : 0xFF555555;
            graphics.m_280637_(cardX, y, cardWidth, cardHeight, borderColor);
            if (isHovered) graphics.m_280509_(cardX, y, cardX + cardWidth, y + cardHeight, 0x33FFFFFF);

            if (revealMapNames) {
                graphics.m_280509_(cardX, y + cardHeight - 25, cardX + cardWidth, y + cardHeight, 0xAA000000);
                graphics.m_280488_(this.f_96547_, "§l" + arena.mapName.toUpperCase(), cardX + 5, y + cardHeight - 16, 0xFFFFFFFF);
            }

            // Player count badge
            String countStr = arena.currentPlayers + "/" + arena.maxPlayers;
            // The badge grows with the text width plus 10, right-aligned 4 pixels in from the card
            // edge.
            int badgeW = this.f_96547_.m_92895_(countStr) + 10;
            graphics.m_280509_(cardX + cardWidth - badgeW - 4, y + 4, cardX + cardWidth - 4, y + 16, 0xAA000000);
            graphics.m_280488_(this.f_96547_, "§7" + countStr, cardX + cardWidth - badgeW + 1, y + 6, 0xFFFFFFFF);

            // Favorites Star
            boolean isFav = FavoritesManager.isFavorite(arena.id);
            int starX = cardX + 5;
            int starY = y + 5;

            // The LIVE tag occupies the same top-left corner, so the star moves down under the
            // same condition that draws the tag. The click handler repeats that test.
            if (arena.isMatchRunning && arena.currentPlayers > 0) {
                starY += 14; // Shift down if "LIVE" badge is present
            }

            boolean isStarHovered = mouseX >= starX - 2 && mouseX <= starX + 10 && mouseY >= starY - 2 && mouseY <= starY + 10;
            String starIcon = isFav ? "§e★" : "§7☆";
            int starColor = isStarHovered ? 0xFFFFFFFF : (isFav ? 0xFFFFFFFF : 0xFF888888);
            graphics.m_280488_(this.f_96547_, starIcon, starX, starY, starColor);

            // Live Tag
            if (arena.isMatchRunning && arena.currentPlayers > 0) {
                graphics.m_280509_(cardX + 4, y + 4, cardX + 40, y + 16, 0x99FF0000);
                graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.live"), cardX + 12, y + 6, 0xFFFFFFFF);
                // Small dot
                graphics.m_280509_(cardX + 7, y + 9, cardX + 9, y + 11, 0xFFFFFFFF);
            }

            // Reset Overlay
            if (arena.isLocked) {
                graphics.m_280509_(cardX, y, cardX + cardWidth, y + cardHeight, 0xCC000000);
                graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.resetting"), cardX + cardWidth / 2, y + cardHeight / 2 - 10, 0xFFFF5555);

                int cardPadding = 15;
                int barHeight = 4;
                int barY = y + cardHeight / 2 + 5;

                int barWidthTotal = cardWidth - (cardPadding * 2);
                int barWidthProgress = (int)(barWidthTotal * (arena.progress / 100.0));
                graphics.m_280509_(cardX + cardPadding, barY, cardX + cardPadding + barWidthTotal, barY + barHeight, 0x44FFFFFF);
                graphics.m_280509_(cardX + cardPadding, barY, cardX + cardPadding + barWidthProgress, barY + barHeight, 0xFFFF3333); // Red progress
            }
        }
    }

    /**
     * Shared by drawing and clicks so the hit box follows the label width. The width is at least
     * 140.
     */
    private int getQuickJoinWidth() {
        return Math.max(140, this.f_96547_.m_92852_(Component.m_237115_("combat_zone.ui.join.quick_join")) + 40);
    }

    private void renderQuickJoinButton(GuiGraphics graphics, int mouseX, int mouseY) {
        // No button is drawn without a selectable mode, and the click handler returns before
        // testing it in that case.
        if (categories.isEmpty() || selectedCategoryIndex >= categories.size()) return;

        int btnW = getQuickJoinWidth();
        int btnX = f_96543_ - 30 - btnW;
        int btnY = 100;
        int btnH = 30;

        boolean isHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;

        // Modern button style: Translucent + Border
        int bgColor = isHovered ? 0xDD2563EB : 0xAA1E3A8A;
        int borderColor = isHovered ? 0xFF60A5FA : 0xFF3B82F6;

        graphics.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        graphics.m_280637_(btnX, btnY, btnW, btnH, borderColor);

        // Icon
        graphics.m_280480_(new ItemStack(Items.f_42584_), btnX + 8, btnY + 7);
        graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.join.quick_join"), btnX + 30, btnY + 11, 0xFFFFFFFF);
    }

    /**
     * Sends the selected mode id behind a "_RANDOM_" prefix, for example "_RANDOM_TDM", and then
     * calls m_7379_, as a card click does after a join.
     */
    private void handleQuickJoin() {
        if (categories.isEmpty() || selectedCategoryIndex >= categories.size()) return;
        Category cat = categories.get(selectedCategoryIndex);
        if (cat.modes.isEmpty() || selectedModeIndex >= cat.modes.size()) return;

        Mode mode = cat.modes.get(selectedModeIndex);
        String currentModeId = mode.id;

        // Use wildcard match
        PacketHandler.INSTANCE.sendToServer(new JoinArenaPacket("_RANDOM_" + currentModeId));
        m_7379_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int margin = 20;
        int left = margin;
        int top = margin;

        if (searchBox.m_6375_(mouseX, mouseY, button)) {
            this.m_7522_(searchBox);
            searchBox.m_93692_(true);
            return true;
        } else {
            // Any click that misses the box passes false to m_93692_ on it.
            searchBox.m_93692_(false);
        }

        if (categories.isEmpty() || selectedCategoryIndex >= categories.size()) return super.m_6375_(mouseX, mouseY, button);

        // Quick Join Button
        int qjW = getQuickJoinWidth();
        int qjX = f_96543_ - 30 - qjW;
        int qjY = 100;
        if (mouseX >= qjX && mouseX <= qjX + qjW && mouseY >= qjY && mouseY <= qjY + 30) {
            handleQuickJoin();
            return true;
        }

        // Sidebar Clicks
        int panelY = top + 15;
        int panelHeight = f_96544_ - margin * 2 - 15;
        int dockHeight = 58;
        int clipBottom = panelY + panelHeight - dockHeight;

        // Check Shop/Achievement Buttons
        int btnW = 108;
        int btnH = 20;
        int btnX = left + 6;
        int shopBtnY = clipBottom + 7;
        int achBtnY = shopBtnY + 24;

        if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= shopBtnY && mouseY <= shopBtnY + btnH) {
            Minecraft.m_91087_().m_91152_(new OperatorScreen());
            return true;
        }
        if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= achBtnY && mouseY <= achBtnY + btnH) {
            Minecraft.m_91087_().m_91152_(new AchievementScreen());
            return true;
        }

        // Rows are clickable only between panelY and clipBottom, so rows scrolled out of view
        // cannot be picked. The loop steps y exactly as renderSidebar does.
        if (mouseX >= left && mouseX <= left + 120 && mouseY >= panelY && mouseY <= clipBottom) {
            int y = panelY + 10 - sidebarScrollOffset;
            for (int i = 0; i < categories.size(); i++) {
                Category cat = categories.get(i);
                y += 20;
                for (int j = 0; j < cat.modes.size(); j++) {
                    if (mouseX >= left + 5 && mouseX <= left + 115 &&
                            mouseY >= y - 2 && mouseY <= y + 12) {
                        selectedCategoryIndex = i;
                        selectedModeIndex = j;
                        // A new mode starts its carousel at the first card.
                        scrollOffset = 0;
                        return true;
                    }
                    y += 20;
                }
                y += 10;
            }
        }

        // Grid Clicks
        int x = 160;
        // These must match the 160 and 180 passed to renderMapSelection, and the card sizes below
        // must match its formulas.
        int selectedY = 180;
        int cardSpacing = 15;
        int visible = 3;
        int mapsW = f_96543_ - x - 40;
        int cardWidth = (mapsW - (visible - 1) * cardSpacing) / visible;
        int cardHeight = (int)(cardWidth * 0.5625);

        Category currentCat = categories.get(selectedCategoryIndex);
        if (currentCat.modes.isEmpty() || selectedModeIndex >= currentCat.modes.size()) return super.m_6375_(mouseX, mouseY, button);
        String currentModeId = currentCat.modes.get(selectedModeIndex).id;

        String query = searchBox.m_94155_().toLowerCase();
        // Rebuilds the same filtered and sorted list the last frame drew, so each card index maps
        // to the arena that was shown there.
        List<ArenaListPacket.ArenaInfo> filtered = allArenas.stream()
                .filter(a -> a.mode.equalsIgnoreCase(currentModeId) || (currentModeId.equalsIgnoreCase("DM") && a.mode.equalsIgnoreCase("DEATHMATCH")))
                .filter(a -> a.mapName.toLowerCase().contains(query))
                .sorted((a1, a2) -> {
                    boolean fav1 = FavoritesManager.isFavorite(a1.id);
                    boolean fav2 = FavoritesManager.isFavorite(a2.id);
                    if (fav1 && !fav2) return -1;
                    if (!fav1 && fav2) return 1;
                    return a1.mapName.compareToIgnoreCase(a2.mapName);
                })
                .collect(Collectors.toList());

        for (int i = 0; i < visible; i++) {
            int actualIndex = i + scrollOffset;
            if (actualIndex >= filtered.size()) break;
            int cardX = x + i * (cardWidth + cardSpacing);

            int starX = cardX + 5;
            int starY = selectedY + 5;
            ArenaListPacket.ArenaInfo arena = filtered.get(actualIndex);
            if (arena.isMatchRunning && arena.currentPlayers > 0) starY += 14;

            if (mouseX >= starX - 5 && mouseX <= starX + 15 && mouseY >= starY - 5 && mouseY <= starY + 15) {
                FavoritesManager.toggleFavorite(arena.id);
                return true;
            }

            if (mouseX >= cardX && mouseX <= cardX + cardWidth && mouseY >= selectedY && mouseY <= selectedY + cardHeight) {
                PacketHandler.INSTANCE.sendToServer(new JoinArenaPacket(arena.id));
                m_7379_();
                return true;
            }
        }

        int arrowMargin = 2;
        int arrowX = x - 20 + arrowMargin;
        int rightX = x + (visible * (cardWidth + cardSpacing)) + arrowMargin;
        int arrowY = selectedY + cardHeight / 2;
        // The arrow hit boxes reach 25 pixels above and below centre, taller than the 15-pixel
        // hover area drawn.
        if (scrollOffset > 0 && mouseX >= arrowX && mouseX <= arrowX + 16 && mouseY >= arrowY - 25 && mouseY <= arrowY + 25) {
            scrollOffset--;
            return true;
        }
        if (scrollOffset + visible < filtered.size() && mouseX >= rightX && mouseX <= rightX + 16 && mouseY >= arrowY-25 && mouseY <= arrowY+25) {
            scrollOffset++;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7043_() { return false; }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int margin = 20;
        int top = margin;
        int panelY = top + 15;
        int panelHeight = f_96544_ - margin * 2 - 15;
        int dockHeight = 58;
        int clipBottom = panelY + panelHeight - dockHeight;
        int totalHeight = getSidebarTotalHeight();
        int visibleHeight = clipBottom - panelY;
        int maxScroll = Math.max(0, totalHeight - visibleHeight);

        if (mouseX >= margin && mouseX <= margin + 120) {
            sidebarScrollOffset = (int)(sidebarScrollOffset - delta * 20.0);
            sidebarScrollOffset = Math.max(0, Math.min(maxScroll, sidebarScrollOffset));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Input taken by the search box changes the filtered list, so the carousel returns to its
        // first card.
        if (searchBox.m_7933_(keyCode, scanCode, modifiers)) {
            scrollOffset = 0;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters reset the carousel for the same reason as keys.
        if (searchBox.m_5534_(codePoint, modifiers)) { scrollOffset = 0; return true; }
        return super.m_5534_(codePoint, modifiers);
    }
}
