/*
 * Shows a category picker in which each entry of the given list becomes an icon built from its NBT
 * with its name beneath, laid out at most five per row with each row centred on its own. Drawing
 * and clicking compute the same grid with the same spacing and row size, so the two loops must
 * change together. Clicking an icon sends the arena and that entry's name to the server, calls
 * m_7379_ and consumes the click.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.OpenVDCategoryMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SelectVDCategoryPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class VDCategoryScreen extends Screen {

    private final String arenaName;
    /**
     * Kept as passed in: the list order is the grid order, and each entry's name is both the
     * on-screen label and the value sent when the entry is chosen.
     */
    private final List<OpenVDCategoryMenuPacket.CategoryEntry> categories;

    protected VDCategoryScreen(String arenaName, List<OpenVDCategoryMenuPacket.CategoryEntry> categories) {
        super(Component.m_237115_("combat_zone.ui.vd_cat.title"));
        this.arenaName = arenaName;
        this.categories = categories;
    }

    public static void open(String arenaName, List<OpenVDCategoryMenuPacket.CategoryEntry> categories) {
        Minecraft.m_91087_().m_91152_(new VDCategoryScreen(arenaName, categories));
    }

    @Override
    public void m_88315_(@Nonnull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, -1);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // A spacing of 60 with hover squares 31 pixels wide leaves a gap between neighbours, so no
        // two icons can be hovered at once.
        int spacing = 60;
        int perRow = 5;
        int total = categories.size();

        for (int i = 0; i < total; i++) {
            int row = i / perRow;
            int col = i % perRow;

            // Calculate row size to center rows independently
            int rowCount = Math.min(total - (row * perRow), perRow);
            // With 7 entries, row 0 holds 5 and spans cx-120 to cx+120, while row 1 holds 2 and
            // sits at cx-30 and cx+30.
            int x = cx - ((rowCount - 1) * spacing) / 2 + col * spacing;
            // The vertical offset counts rows after the first ((total - 1) / perRow). With 7 entries
            // that is 1, so row 0 sits at cy-30 and row 1 at cy+30.
            int y = cy - (((total - 1) / perRow) * spacing) / 2 + row * spacing;

            OpenVDCategoryMenuPacket.CategoryEntry entry = categories.get(i);
            // The icon stack is rebuilt from the entry's NBT on every draw.
            ItemStack icon = GameData.nbtToStack(entry.iconNbt);
            renderBtn(graphics, icon, x, y, entry.name, mouseX, mouseY);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderBtn(@Nonnull GuiGraphics graphics, @Nonnull ItemStack icon, int x, int y, String label, int mouseX, int mouseY) {
        graphics.m_280203_(icon, x - 8, y - 8);
        // This inclusive ±15 square is repeated in the click loop and must stay the same size.
        boolean hovered = mouseX >= x - 15 && mouseX <= x + 15 && mouseY >= y - 15 && mouseY <= y + 15;

        if (hovered) {
            graphics.m_280509_(x - 15, y - 15, x + 15, y + 15, 0x50FFFFFF);

            List<Component> tip = new ArrayList<>();
            // The name gets section-sign codes for yellow bold and is not translated, so it shows
            // exactly as received.
            tip.add(Component.m_237113_("§e§l" + label));
            tip.add(Component.m_237115_("combat_zone.ui.vd_cat.click_to_open"));

            graphics.m_280677_(this.f_96547_, tip, Optional.empty(), mouseX, mouseY);
        }

        graphics.m_280137_(this.f_96547_, label, x, y + 15, 0xFFFFFF);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int spacing = 60;
        int perRow = 5;
        int total = categories.size();

        // An empty list skips the loop and passes the click on to the inherited handler.
        for (int i = 0; i < total; i++) {
            int row = i / perRow;
            int col = i % perRow;
            int rowCount = Math.min(total - (row * perRow), perRow);
            int x = cx - ((rowCount - 1) * spacing) / 2 + col * spacing;
            int y = cy - (((total - 1) / perRow) * spacing) / 2 + row * spacing;

            // The first icon whose square holds the pointer wins; the click is then consumed by
            // returning true, so the inherited handler never sees it.
            if (mouseX >= x - 15 && mouseX <= x + 15 && mouseY >= y - 15 && mouseY <= y + 15) {
                // Asks the server to open the shop of the clicked category
                PacketHandler.INSTANCE.sendToServer(new SelectVDCategoryPacket(arenaName, categories.get(i).name));
                this.m_7379_();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
