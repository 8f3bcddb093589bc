/*
 * Shows a client screen where the player picks a kit from a name-sorted list and, within it, one
 * item per category, with items unlocked by that kit's kill count, then sends the choice to the
 * server. `open` parses three JSON maps with Gson and builds the screen, and the constructor
 * selects the first kit. Drawing, click handling and wheel handling each work out the same panel
 * geometry from their own constants (left panel x 20–140 and y 40 to 20 above the bottom, right
 * panel from x 150, 35-pixel rows, 24+11 slot step), so a layout change must be made in all three.
 * All of them share `selectedKit`, `currentLoadout` and the three scroll offsets.
 */
package com.zenvavex.combatzone.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectGlobalKitLoadoutPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class GlobalKitScreen extends Screen {
    /**
     * One Gson instance, reused by every call to `open`.
     */
    private static final Gson GSON = new Gson();

    /**
     * Kill count per kit name, always read with a default of 0 so kits missing from the map count
     * as locked beyond their default items.
     */
    private final Map<String, Integer> kitKills;
    private final Map<String, GameData.GlobalKit> globalKits;
    /**
     * Kit name to (category to item NBT string); only read, and copied into `currentLoadout` by
     * `selectKit`.
     */
    private final Map<String, Map<String, String>> savedLoadouts;
    /**
     * Kit names in natural String order; a name's index sets its row position in drawing and in
     * click hit tests alike.
     */
    private final List<String> kitNamesList;
    private String selectedKit = null;
    /**
     * Working choices for the selected kit; a category holds a key only when an upgrade item is
     * picked, and no key means the default item.
     */
    private Map<String, String> currentLoadout = new HashMap<>();
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    /**
     * Left-list scroll in pixels, clamped to the computed maximum each time the list is drawn or
     * scrolled.
     */
    private int kitScrollOffset = 0;
    /**
     * Compared with `System.currentTimeMillis()`, so it is an epoch-millisecond deadline.
     */
    private final long protectionExpiry;

    /**
     * Maps are stored by reference; with no kits `selectedKit` stays null and the right panel is
     * neither drawn nor clickable.
     */
    protected GlobalKitScreen(Map<String, Integer> kitKills, Map<String, GameData.GlobalKit> kits,
                              Map<String, Map<String, String>> loadouts, long protectionExpiry) {
        super(net.minecraft.network.chat.Component.m_237115_("combat_zone.ui.gkit.title"));
        this.kitKills = kitKills;
        this.globalKits = kits;
        this.savedLoadouts = loadouts;
        this.protectionExpiry = protectionExpiry;
        // Sorting a copy of the key set leaves the kits map itself untouched.
        this.kitNamesList = new ArrayList<>(kits.keySet());
        this.kitNamesList.sort(String::compareTo);
        if (!this.kitNamesList.isEmpty()) {
            selectKit(this.kitNamesList.get(0));
        }
    }

    /**
     * Gson yields null for a JSON null literal, so each map falls back to an empty HashMap, which
     * keeps the later `getOrDefault` and `get` calls working.
     */
    public static void open(String kitKillsJson, String kitsJson, String loadoutsJson, long protectionExpiry) {
        Map<String, Integer> kitKills = GSON.fromJson(kitKillsJson, new TypeToken<Map<String, Integer>>(){}.getType());
        Map<String, GameData.GlobalKit> kits = GSON.fromJson(kitsJson, new TypeToken<Map<String, GameData.GlobalKit>>(){}.getType());
        Map<String, Map<String, String>> loadouts = GSON.fromJson(loadoutsJson, new TypeToken<Map<String, Map<String, String>>>(){}.getType());
        if (kitKills == null) kitKills = new HashMap<>();
        if (kits == null) kits = new HashMap<>();
        if (loadouts == null) loadouts = new HashMap<>();
        Minecraft.m_91087_().m_91152_(new GlobalKitScreen(kitKills, kits, loadouts, protectionExpiry));
    }

    /**
     * Switches the working loadout to a kit, keeping only saved choices that still match an item
     * in the kit that passes the stack check and is unlocked, then resets both item scroll
     * offsets.
     */
    private void selectKit(String kitName) {
        this.selectedKit = kitName;
        // A fresh copy, so edits made on screen never change `savedLoadouts` until the server is
        // told.
        this.currentLoadout = new HashMap<>(this.savedLoadouts.getOrDefault(kitName, new HashMap<>()));

        // Validate the saved loadout against the kit
        GameData.GlobalKit kit = this.globalKits.get(kitName);
        int currentKills = this.kitKills.getOrDefault(kitName, 0);
        // Without a kit the copied loadout is kept unvalidated; keys for categories the kit lacks
        // are never visited and also stay.
        if (kit != null) {
            for (Map.Entry<String, GameData.KitCategory> entry : kit.categories.entrySet()) {
                String category = entry.getKey();
                String selectedNbt = this.currentLoadout.get(category);
                if (selectedNbt != null) {
                    boolean isValidAndUnlocked = false;
                    for (GameData.KitItem item : entry.getValue().items) {
                        // Find the item representing our current loadout choice
                        if (selectedNbt.equals(item.itemNbt)) {
                            // Check if item is actually valid (not empty) and unlocked
                            ItemStack checkStack = GameData.nbtToStack(item.itemNbt);
                            // Kept only if the stack passes the `m_41619_` check and the item is
                            // free (requiredKills <= 0) or paid for; e.g. required 5 with 5 kills
                            // is unlocked, with 4 it is dropped.
                            if (!checkStack.m_41619_() && (item.requiredKills <= 0 || currentKills >= item.requiredKills)) {
                                isValidAndUnlocked = true;
                            }
                            // Stops at the first item with the same NBT string, so if two items
                            // share it only the first decides.
                            break;
                        }
                    }

                    if (!isValidAndUnlocked) {
                        // Stored item is missing, locked or empty, so drop the choice
                        this.currentLoadout.remove(category);
                    }
                }
            }
        }

        this.scrollOffsetX = 0;
        this.scrollOffsetY = 0;
    }

    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Per-frame drawing: header, kill count, protection timer, then both panels, with the
        // super call last.
        this.m_280273_(graphics);

        int cx = this.f_96543_ / 2;

        // Header
        graphics.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.ui.gkit.header"), cx, 10, 0xFFFFFF);

        // With no kit selected the kill line shows 0.
        int currentKills = this.selectedKit != null ? this.kitKills.getOrDefault(this.selectedKit, 0) : 0;
        graphics.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237110_("combat_zone.ui.gkit.kills", currentKills), cx, 25, 0xAAAAAA);

        // Spawn Protection Timer
        long timeLeft = this.protectionExpiry - System.currentTimeMillis();
        if (timeLeft > 0) {
            // Rounded up, so 1 ms left shows 1 and 1500 ms shows 2; the line disappears once the
            // deadline has passed.
            int seconds = (int) Math.ceil(timeLeft / 1000.0);
            graphics.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237110_("combat_zone.ui.gkit.spawn_prot", seconds), cx, this.f_96544_ - 15, 0xFFFFFF);
        }

        // Left panel
        renderLeftPanel(graphics, mouseX, mouseY);

        // Right panel (Items)
        if (this.selectedKit != null) {
            renderRightPanel(graphics, mouseX, mouseY);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderLeftPanel(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        // The same numbers are repeated in `m_6375_` and `m_6050_`, whose 20–140 x range is this
        // panel.
        int panelWidth = 120; int startX = 20; int startY = 40; int endY = this.f_96544_ - 20;
        int panelHeight = endY - startY;

        graphics.m_280509_(startX, startY, startX + panelWidth, endY, 0x55000000);
        graphics.m_280637_(startX, startY, panelWidth, panelHeight, 0xFF555555);

        // Scroll arrows
        int maxScroll = Math.max(0, (kitNamesList.size() * 35) - panelHeight + 10);
        // Clamping here repairs the offset after the panel has grown shorter, so drawing also
        // changes state.
        if (kitScrollOffset > maxScroll) kitScrollOffset = maxScroll;
        if (maxScroll > 0) {
            // Arrow hit zones are 15 px strips just above and below the panel, the same strips
            // `m_6375_` tests.
            boolean upHovered = mouseX >= startX && mouseX <= startX + panelWidth && mouseY >= startY - 15 && mouseY <= startY;
            boolean downHovered = mouseX >= startX && mouseX <= startX + panelWidth && mouseY >= endY && mouseY <= endY + 15;
            if (this.kitScrollOffset > 0) graphics.m_280137_(this.f_96547_, "§l▲", startX + panelWidth / 2, startY - 12, upHovered ? 0xFFFFFFFF : 0xFF888888);
            if (this.kitScrollOffset < maxScroll) graphics.m_280137_(this.f_96547_, "§l▼", startX + panelWidth / 2, endY + 4, downHovered ? 0xFFFFFFFF : 0xFF888888);
        }

        // List kit
        graphics.m_280588_(startX, startY, startX + panelWidth, endY);
        // First row sits 10 px below the panel top, shifted up by the scroll.
        int y = startY + 10 - kitScrollOffset;
        for (String kitName : this.kitNamesList) {
            GameData.GlobalKit kit = this.globalKits.get(kitName);
            boolean isSelected = kitName.equals(this.selectedKit);

            boolean hovered = mouseX >= startX + 5 && mouseX <= startX + panelWidth - 5 && mouseY >= y && mouseY <= y + 30;
            // A row only highlights when the pointer is also inside the panel, so a row partly
            // scrolled out does not react beyond the edge.
            boolean trueHovered = hovered && mouseY >= startY && mouseY <= endY;
            graphics.m_280509_(startX + 5, y, startX + panelWidth - 5, y + 30, isSelected ? 0x8800FF00 : (trueHovered ? 0x88FFFFFF : 0x33000000));
            graphics.m_280637_(startX + 5, y, panelWidth - 10, 30, isSelected ? 0xFF00FF00 : 0xFF555555);

            // Kits with no icon NBT get a fixed fallback item stack.
            ItemStack icon = (kit.iconStackNbt != null && !kit.iconStackNbt.isEmpty()) ? GameData.nbtToStack(kit.iconStackNbt) : new ItemStack(Items.f_42009_);
            graphics.m_280203_(icon, startX + 10, y + 7);
            graphics.m_280488_(this.f_96547_, kit.name, startX + 35, y + 11, 0xFFFFFF);

            y += 35;
        }
        graphics.m_280618_();
    }

    private void renderRightPanel(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        GameData.GlobalKit kit = this.globalKits.get(this.selectedKit);
        if (kit == null) return;

        int startX = 150; int startY = 40;
        // The right panel fills the width to 20 px from the edge, starting 10 px right of the left
        // panel.
        int panelWidth = this.f_96543_ - startX - 20;
        int panelHeight = this.f_96544_ - startY - 20;
        graphics.m_280509_(startX, startY, startX + panelWidth, startY + panelHeight, 0x33000000);

        graphics.m_280488_(this.f_96547_, "§lKit: §e" + kit.name, startX + 10, startY + 10, 0xFFFFFF);

        /// HORIZONTAL SCROLL ARROWS ///
        int arrowY = startY + 10; int arrowX1 = startX + panelWidth - 60; int arrowX2 = startX + panelWidth - 30;
        boolean leftArrowHovered = mouseX >= arrowX1 && mouseX <= arrowX1 + 20 && mouseY >= arrowY && mouseY <= arrowY + 15;
        boolean rightArrowHovered = mouseX >= arrowX2 && mouseX <= arrowX2 + 20 && mouseY >= arrowY && mouseY <= arrowY + 15;

        graphics.m_280509_(arrowX1, arrowY, arrowX1+20, arrowY+15, leftArrowHovered ? 0x88FFFFFF : 0x33FFFFFF);
        graphics.m_280637_(arrowX1, arrowY, 20, 15, 0xFFAAAAAA);
        graphics.m_280137_(this.f_96547_, "<", arrowX1 + 10, arrowY + 4, 0xFFFFFF);

        graphics.m_280509_(arrowX2, arrowY, arrowX2+20, arrowY+15, rightArrowHovered ? 0x88FFFFFF : 0x33FFFFFF);
        graphics.m_280637_(arrowX2, arrowY, 20, 15, 0xFFAAAAAA);
        graphics.m_280137_(this.f_96547_, ">", arrowX2 + 10, arrowY + 4, 0xFFFFFF);

        /// START MATCH BUTTON ///
        int btnHeight = 25;
        int btnX = startX + 10;
        // The start button sits 10 px above the panel bottom and spans the panel less 10 px each
        // side.
        int btnY = startY + panelHeight - 10 - btnHeight;
        int btnWidth = panelWidth - 20;

        /// SCROLLABLE ITEM AREA ///
        int clipY1 = startY + 30;
        // Items are confined between the title line and 5 px above the button.
        int clipY2 = btnY - 5;

        graphics.m_280588_(startX + 10, clipY1, startX + panelWidth - 10, clipY2);
        int y = clipY1 + 5 - this.scrollOffsetY;
        // One 24 px slot plus 11 px gap gives a 35 px step, the same step the arrows scroll by.
        int slotSize = 24; int padding = 11; int xStep = slotSize + padding;
        List<net.minecraft.network.chat.Component> hoverTooltip = null;

        for (Map.Entry<String, GameData.KitCategory> entry : kit.categories.entrySet()) {
            String category = entry.getKey();
            graphics.m_280488_(this.f_96547_, "§n" + category, startX + 10, y, 0xFFFFFF);
            y += 15;

            List<GameData.KitItem> items = entry.getValue().items;
            // A category whose items all need no kills offers no choice, and all its items are
            // drawn as selected.
            boolean hasUpgrades = items.stream().anyMatch(i -> i.requiredKills > 0);
            int x = startX + 10 - scrollOffsetX;
            int currentKills = this.kitKills.getOrDefault(this.selectedKit, 0);

            for (GameData.KitItem item : items) {
                boolean isDefault = (item.requiredKills <= 0);
                boolean unlocked = isDefault || currentKills >= item.requiredKills;
                String selectedNbt = this.currentLoadout.get(category);

                // Logic for what is "Currently Selected"
                boolean isSelected;
                // With upgrades and no stored choice, the free items show as selected; with a
                // stored choice only the item whose NBT string matches does. E.g. items [free, 10
                // kills] and an empty loadout highlight the free one.
                if (!hasUpgrades) isSelected = true;
                else if (selectedNbt == null) isSelected = isDefault;
                else isSelected = selectedNbt.equals(item.itemNbt);

                boolean hovered = mouseX >= x && mouseX <= x + slotSize && mouseY >= y && mouseY <= y + slotSize;
                boolean trueHovered = hovered && mouseX >= startX + 10 && mouseX <= startX + panelWidth - 10 && mouseY >= clipY1 && mouseY <= clipY2;

                // Draw Slot Background
                int bgColor = isSelected ? 0x8800FF00 : (!unlocked ? 0x55FF0000 : (trueHovered ? 0x88FFFFFF : 0x55000000));
                graphics.m_280509_(x, y, x + slotSize, y + slotSize, bgColor);
                graphics.m_280637_(x, y, slotSize, slotSize, isSelected ? 0xFF00FF00 : (unlocked ? 0xFF555555 : 0x88FF0000));

                // Draw Item
                ItemStack stack = GameData.nbtToStack(item.itemNbt);
                graphics.m_280203_(stack, x + 4, y + 4);

                // Unlocking tooltip
                if (trueHovered) {
                    List<net.minecraft.network.chat.Component> tooltip = new ArrayList<>();
                    tooltip.add(stack.m_41786_());

                    if (!unlocked) {
                        tooltip.add(net.minecraft.network.chat.Component.m_237110_("combat_zone.ui.gkit.requires_kills", item.requiredKills));
                    } else {
                        if (item.requiredKills > 0) {
                            tooltip.add(net.minecraft.network.chat.Component.m_237110_("combat_zone.ui.gkit.unlocked_at", item.requiredKills));
                        } else {
                            tooltip.add(net.minecraft.network.chat.Component.m_237115_("combat_zone.ui.gkit.standard_item"));
                        }
                    }
                    hoverTooltip = tooltip;
                }
                x += xStep;
            }
            // Each category takes 15 px of header plus 40 px for its single row, which scrolls
            // sideways, not down.
            y += 40;
        }
        graphics.m_280618_();

        // The button is drawn after the clip ends, so scrolled items never cover it.
        boolean btnHovered = mouseX >= btnX && mouseX <= btnX + btnWidth && mouseY >= btnY && mouseY <= btnY + btnHeight;
        graphics.m_280509_(btnX, btnY, btnX + btnWidth, btnY + btnHeight, btnHovered ? 0xFF00FF00 : 0xFF008800);
        graphics.m_280653_(this.f_96547_, net.minecraft.network.chat.Component.m_237115_("combat_zone.ui.gkit.start_match"), btnX + btnWidth / 2, btnY + 8, 0xFFFFFF);

        // Unlocking tooltip, drawn outside the clip so it is never cut off.
        if (hoverTooltip != null) {
            // Uses the last tooltip built this frame at the pointer position.
            graphics.m_280677_(this.f_96547_, hoverTooltip, java.util.Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Click handling in a fixed order: left arrows, kit rows, item arrows, start button, then item
     * slots; the first hit returns true and misses fall to super.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // 35 px per click, one kit row or one item slot step.
        int satisfyingScroll = 35;

        // LEFT PANEL CLICK
        int leftPanelWidth = 120; int leftStartX = 20; int leftStartY = 40; int leftEndY = this.f_96544_ - 20;
        int leftPanelHeight = leftEndY - leftStartY;
        // Same formula as in `renderLeftPanel`; the two must stay equal or arrows and rows stop
        // matching what is drawn.
        int maxScroll = Math.max(0, (kitNamesList.size() * 35) - leftPanelHeight + 10);
        if (maxScroll > 0 && mouseX >= leftStartX && mouseX <= leftStartX + leftPanelWidth) {
            // Up stops at 0 and down at the maximum; both arrows work only when the list
            // overflows.
            if (mouseY >= leftStartY - 15 && mouseY <= leftStartY) { kitScrollOffset = Math.max(0, kitScrollOffset - satisfyingScroll); return true; }
            else if (mouseY >= leftEndY && mouseY <= leftEndY + 15) { kitScrollOffset = Math.min(maxScroll, kitScrollOffset + satisfyingScroll); return true; }
        }

        // Only clicks inside the visible panel reach rows, so rows scrolled past the edges cannot
        // be picked; the 5 px gaps between rows match no kit.
        if (mouseX >= leftStartX && mouseX <= leftStartX + leftPanelWidth && mouseY >= leftStartY && mouseY <= leftEndY) {
            int ly = leftStartY + 10 - kitScrollOffset;
            for (String kitName : this.kitNamesList) {
                if (mouseY >= ly && mouseY <= ly + 30) {
                    selectKit(kitName);
                    return true;
                }
                ly += 35;
            }
        }

        if (this.selectedKit != null) {
            GameData.GlobalKit kit = this.globalKits.get(this.selectedKit);
            // If the selected name has no kit, the click goes straight to super.
            if (kit == null) return super.m_6375_(mouseX, mouseY, button);

            int startX = 150; int startY = 40;
            int panelWidth = this.f_96543_ - startX - 20;
            int rightPanelHeight = this.f_96544_ - startY - 20;

            /// HORIZONTAL SCROLL ///
            int arrowY = startY + 10; int arrowX1 = startX + panelWidth - 60; int arrowX2 = startX + panelWidth - 30;
            if (mouseX >= arrowX1 && mouseX <= arrowX1+20 && mouseY >= arrowY && mouseY <= arrowY+15) {
                // The left arrow steps back 35 px, never below zero.
                scrollOffsetX = Math.max(0, scrollOffsetX - satisfyingScroll); return true;
            }
            if (mouseX >= arrowX2 && mouseX <= arrowX2+20 && mouseY >= arrowY && mouseY <= arrowY+15) {
                scrollOffsetX += satisfyingScroll; return true;
            }

            /// START MATCH ///
            int btnHeight = 25; int btnX = startX + 10; int btnY = startY + rightPanelHeight - 10 - btnHeight; int btnWidth = panelWidth - 20;
            if (mouseX >= btnX && mouseX <= btnX + btnWidth && mouseY >= btnY && mouseY <= btnY + btnHeight) {
                // Sends only the upgrade picks; categories without a key are left at their
                // defaults. The screen then passes null to `m_91152_`.
                PacketHandler.INSTANCE.sendToServer(new SelectGlobalKitLoadoutPacket(this.selectedKit, this.currentLoadout));
                Minecraft.m_91087_().m_91152_(null);
                return true;
            }

            /// ITEM SELECTION ///
            int clipY1 = startY + 30; int clipY2 = btnY - 5;
            // Mirrors the y layout of `renderRightPanel`: 15 px header, then the slot row, then 40
            // px to the next category.
            int y = clipY1 + 5 - this.scrollOffsetY;
            int slotSize = 24; int padding = 11; int xStep = slotSize + padding;

            for (Map.Entry<String, GameData.KitCategory> entry : kit.categories.entrySet()) {
                y += 15; // Header
                List<GameData.KitItem> items = entry.getValue().items;
                boolean hasUpgrades = items.stream().anyMatch(i -> i.requiredKills > 0);
                int x = startX + 10 - scrollOffsetX;
                int currentKills = this.kitKills.getOrDefault(this.selectedKit, 0);

                for (GameData.KitItem item : items) {
                    if (mouseX >= x && mouseX <= x+slotSize && mouseY >= y && mouseY <= y+slotSize) {
                        // The second test limits hits to the clipped area, so slots scrolled out
                        // of view do not take clicks.
                        if (mouseX >= startX + 10 && mouseX <= startX + panelWidth - 10 && mouseY >= clipY1 && mouseY <= clipY2) {

                            // Categories without upgrades have nothing to choose
                            if (!hasUpgrades) return true;

                            // Locked items can't be selected
                            boolean unlocked = item.requiredKills <= 0 || currentKills >= item.requiredKills;
                            if (unlocked) {
                                // Picking a free item removes the key, which restores the default,
                                // and an unlocked upgrade stores its NBT; a click on a locked item
                                // changes nothing but still returns true.
                                if (item.requiredKills <= 0) this.currentLoadout.remove(entry.getKey());
                                else this.currentLoadout.put(entry.getKey(), item.itemNbt);
                            }
                            return true;
                        }
                    }
                    x += xStep;
                }
                y += 40;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Wheel input: over x 20–140 it scrolls the kit list, further right it scrolls the items
     * vertically when a kit is selected.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // MouseX over kits
        if (mouseX >= 20 && mouseX <= 140) {
            int panelHeight = this.f_96544_ - 20 - 40;
            int maxScroll = Math.max(0, (kitNamesList.size() * 35) - panelHeight + 10);
            // The compound assignment casts back to int, so delta 1 moves 20 px and delta 0.5
            // moves 10 px, truncating any fraction.
            this.kitScrollOffset -= delta * 20;
            // Keeps the list offset within 0 to the same maximum the panel computes.
            this.kitScrollOffset = Math.max(0, Math.min(maxScroll, this.kitScrollOffset));
            return true;
        }
        // MouseX over items
        else if (this.selectedKit != null && mouseX > 140) {
            this.scrollOffsetY -= delta * 20;
            // The item scroll has only a lower bound of zero.
            if (this.scrollOffsetY < 0) this.scrollOffsetY = 0;
            return true;
        }
        // Reached when the pointer is right of 140 with no kit selected.
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
}
