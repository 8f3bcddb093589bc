/*
 * Shows a paged grid of kits, ten per page in rows of five, each with an icon, a wrapped name and
 * a hover tooltip listing its contents. Clicking a kit sends a SelectKitPacket with that name to
 * the server and closes the screen. The BACK and NEXT buttons change currentPage, the only mutable
 * field. Both the drawing and click methods read currentPage to pick the same page slice. Those
 * two methods repeat the same layout math, so drawn positions and hit boxes agree only while both
 * copies stay identical.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectKitPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class KitScreen extends Screen {
    /**
     * Kit names in display order; each page is a subList of at most ten consecutive entries.
     */
    private final List<String> kits;
    /**
     * Maps a kit name to a serialized item string that GameData.nbtToStack turns into its icon;
     * names without an entry get a default item.
     */
    private final Map<String, String> kitIcons;
    /**
     * Maps a kit name to the text lines listed in its tooltip; a missing or empty list leaves only
     * the name.
     */
    private final Map<String, List<String>> kitContents;
    private int currentPage = 0;
    private static final int KITS_PER_PAGE = 10;

    /**
     * The three collections are kept by reference here, not copied.
     */
    protected KitScreen(List<String> kits, Map<String, String> kitIcons, Map<String, List<String>> kitContents) {
        super(Component.m_237115_("combat_zone.ui.kit.title"));
        this.kits = kits;
        this.kitIcons = kitIcons;
        this.kitContents = kitContents;
    }

    /**
     * Builds a new screen each time, so every opening starts on the first page.
     */
    public static void open(List<String> kits, Map<String, String> kitIcons, Map<String, List<String>> kitContents) {
        Minecraft.m_91087_().m_91152_(new KitScreen(kits, kitIcons, kitContents));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFFFF);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        
        // With 23 kits, page 0 covers indices 0 to 9 and page 2 covers 20 to 22; an empty kit list
        // gives an empty slice and draws nothing.
        int startIndex = currentPage * KITS_PER_PAGE;
        int endIndex = Math.min(startIndex + KITS_PER_PAGE, kits.size());
        List<String> pageKits = kits.subList(startIndex, endIndex);
        
        int perRow = 5;
        int spacingX = 65;
        int spacingY = 75;

        int total = pageKits.size();

        for (int btnY = 0; btnY < total; btnY++) {
            String kitName = pageKits.get(btnY);
            int col = btnY % perRow;
            int row = btnY / perRow;
            
            // Rows are a ceiling division and only the last row may be short, e.g. 7 kits give 2
            // rows, holding 5 and 2.
            int rows = (total + perRow - 1) / perRow;
            int itemsInRow = (row == rows - 1 && total % perRow != 0) ? (total % perRow) : perRow;
            
            // Each row is centred on its own count. For 7 kits the first row spans cx-130 to
            // cx+130 in 65 px steps. The second row starts at cx-32 because integer division turns
            // 65/2 into 32. Rows sit at cy-37 and cy+38.
            int x = cx - (itemsInRow - 1) * spacingX / 2 + col * spacingX;
            int y = cy - (rows - 1) * spacingY / 2 + row * spacingY;
            
            renderKitBtn(graphics, kitName, x, y, mouseX, mouseY);
        }
        
        // Navigation Buttons
        if (kits.size() > KITS_PER_PAGE) {
            // The buttons sit 40 px above the bottom edge; these x positions and the 40x20 size
            // must match the click checks.
            int navY = this.f_96544_ - 40;
            if (currentPage > 0) {
                renderNavBtn(graphics, "§l« BACK", cx - 60, navY, mouseX, mouseY);
            }
            if (endIndex < kits.size()) {
                renderNavBtn(graphics, "§lNEXT »", cx + 20, navY, mouseX, mouseY);
            }
            // The page count is a ceiling division, e.g. 23 kits give (23+9)/10 = 3 pages.
            // currentPage is shown plus one, so the first page reads as 1.
            graphics.m_280653_(this.f_96547_, Component.m_237110_("combat_zone.ui.common.page", currentPage + 1, (kits.size() + KITS_PER_PAGE - 1) / KITS_PER_PAGE), cx, navY - 12, 0xAAAAAA);
        }
        
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderNavBtn(GuiGraphics graphics, String label, int x, int y, int mouseX, int mouseY) {
        // The hover box uses inclusive edges and matches the 40x20 rectangle drawn below it.
        boolean hovered = mouseX >= x && mouseX <= x + 40 && mouseY >= y && mouseY <= y + 20;
        graphics.m_280509_(x, y, x + 40, y + 20, hovered ? 0x88FFFFFF : 0x44000000);
        graphics.m_280637_(x, y, 40, 20, 0xFFAAAAAA);
        graphics.m_280137_(this.f_96547_, label, x + 20, y + 6, 0xFFFFFF);
    }

    private void renderKitBtn(GuiGraphics graphics, String name, int x, int y, int mouseX, int mouseY) {
        String iconNbt = kitIcons.get(name);
        // Without an icon entry the button shows a fixed default item instead of failing.
        ItemStack icon = iconNbt != null ? GameData.nbtToStack(iconNbt) : new ItemStack(Items.f_42009_);
        
        // Background square
        graphics.m_280509_(x - 14, y - 14, x + 14, y + 14, 0x33000000);
        graphics.m_280203_(icon, x - 8, y - 8);
        
        // Hover effect
        boolean hovered = mouseX >= x - 20 && mouseX <= x + 20 && mouseY >= y - 20 && mouseY <= y + 20;
        // The hover and click box reaches 20 px either side of the centre, wider than the 28 px
        // background square drawn above.
        if (hovered) {
            graphics.m_280509_(x - 14, y - 14, x + 14, y + 14, 0x50FFFFFF);
            
            // Tooltip for contents
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.m_237113_("§e§l" + name));
            List<String> items = kitContents.get(name);
            if (items != null && !items.isEmpty()) {
                tooltip.add(Component.m_237119_());
                tooltip.add(Component.m_237115_("combat_zone.ui.kit.contents"));
                for (String item : items) {
                    tooltip.add(Component.m_237113_(" §8- " + item));
                }
            }
            graphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
        }
        
        // Draw name under button
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(name), 60);
        int ly = y + 14;
        for (FormattedCharSequence line : lines) {
            graphics.m_280364_(this.f_96547_, line, x, ly, hovered ? 0xFFFFFF : 0xCCCCCC);
            ly += 10;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        
        int startIndex = currentPage * KITS_PER_PAGE;
        int endIndex = Math.min(startIndex + KITS_PER_PAGE, kits.size());
        List<String> pageKits = kits.subList(startIndex, endIndex);
        
        int perRow = 5;
        int spacingX = 65;
        int spacingY = 75;
        
        int total = pageKits.size();

        // Repeats the drawing method's layout so that a click maps to the same kit that was drawn
        // at that spot.
        for (int btnY = 0; btnY < total; btnY++) {
            String kitName = pageKits.get(btnY);
            int col = btnY % perRow;
            int row = btnY / perRow;
            
            int rows = (total + perRow - 1) / perRow;
            int itemsInRow = (row == rows - 1 && total % perRow != 0) ? (total % perRow) : perRow;
            
            int x = cx - (itemsInRow - 1) * spacingX / 2 + col * spacingX;
            int y = cy - (rows - 1) * spacingY / 2 + row * spacingY;
            
            // This is the same ±20 px box used for hover; the first kit whose box contains the
            // click wins.
            if (mouseX >= x - 20 && mouseX <= x + 20 && mouseY >= y - 20 && mouseY <= y + 20) {
                // The selection goes to the server before the screen closes, and returning true
                // keeps the click from reaching super.
                PacketHandler.INSTANCE.sendToServer(new SelectKitPacket(kitName));
                this.m_7379_();
                return true;
            }
        }
        
        // Nav clicks
        if (kits.size() > KITS_PER_PAGE) {
            int navY = this.f_96544_ - 40;
            // This is the BACK rectangle drawn at cx-60 with width 40. The currentPage > 0 guard
            // keeps the page index from going negative.
            if (currentPage > 0 && mouseX >= cx - 60 && mouseX <= cx - 20 && mouseY >= navY && mouseY <= navY + 20) {
                currentPage--;
                return true;
            }
            // NEXT is accepted only while kits remain past this page, so the next startIndex stays
            // inside the list.
            if (endIndex < kits.size() && mouseX >= cx + 20 && mouseX <= cx + 60 && mouseY >= navY && mouseY <= navY + 20) {
                currentPage++;
                return true;
            }
        }
        
        // Clicks outside every kit and button fall through to the default handling.
        return super.m_6375_(mouseX, mouseY, button);
    }
    
    @Override
    public void m_86600_() {
        // Close once the client is no longer in an arena
        if (!GameManager.isClientInArena()) {
            this.m_7379_();
        }
    }

    @Override
    public boolean m_7043_() { return false; }
    
    /**
     * Returns true only when GameManager reports the client is outside an arena, the same
     * condition that closes the screen above.
     */
    @Override
    public boolean m_6913_() { return !GameManager.isClientInArena(); }
}
