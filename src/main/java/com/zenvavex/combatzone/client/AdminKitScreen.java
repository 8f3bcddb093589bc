/*
 * Shows an admin screen with two columns: a paged list of map names on the left and, for the
 * selected map, a paged list of its kit names with a delete button beside each, plus a text field
 * and button that send a request to create a kit under a typed name. The constructor sorts map
 * names ignoring case and preselects the first. m_7856_ lays out every widget from the current
 * selection and the two scroll offsets, and it is called again after each selection or scroll
 * change. Delete and create only send packets through PacketHandler and leave mapKits unchanged
 * here.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.CreateKitFromInvPacket;
import com.zenvavex.combatzone.network.DeleteKitPacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdminKitScreen extends Screen {
    /**
     * Kept as passed in; the kit list of the selected map is sorted in place on each layout, so
     * the caller's lists see that order too.
     */
    private final Map<String, List<String>> mapKits;
    /**
     * Map names sorted ignoring case; mapScrollOffset counts from the start of this list.
     */
    private final List<String> sortedMaps;
    /**
     * Stays null only when mapKits is empty, and then no kit column, name field or create button
     * is laid out.
     */
    private String selectedMap = null;
    private EditBox kitNameField;

    /**
     * Index of the first visible map, moved by one per scroll click; kitScrollOffset works the
     * same way for kits.
     */
    private int mapScrollOffset = 0;
    private int kitScrollOffset = 0;
    /**
     * With 22-pixel row spacing from y 40, ten rows end at y 260, where the down button goes.
     */
    private static final int ITEMS_PER_PAGE = 10;

    protected AdminKitScreen(Map<String, List<String>> mapKits) {
        super(Component.m_237115_("combat_zone.admin_kit.title"));
        this.mapKits = mapKits;
        this.sortedMaps = new ArrayList<>(mapKits.keySet());
        sortedMaps.sort(String::compareToIgnoreCase);
        if (!sortedMaps.isEmpty()) selectedMap = sortedMaps.get(0);
    }

    public static void open(Map<String, List<String>> mapKits) {
        Minecraft.m_91087_().m_91152_(new AdminKitScreen(mapKits));
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();

        // --- KOLUMN 1: MAPPAR (Vänster) ---
        int xMap = 20;
        int yMap = 40;

        // Rows left after the offset, capped at a page: 14 maps at offset 6 gives min(8, 10) = 8
        // rows.
        int visibleMaps = Math.min(sortedMaps.size() - mapScrollOffset, ITEMS_PER_PAGE);
        for (int i = 0; i < visibleMaps; i++) {
            String mName = sortedMaps.get(mapScrollOffset + i);
            boolean isSelected = mName.equals(selectedMap);
            String title = (isSelected ? "\u00a7b> " : "") + mName;
            this.m_142416_(Button.m_253074_(Component.m_237113_(title), b -> {
                this.selectedMap = mName;
                // Reset because the newly chosen map may have fewer kits than the old offset would
                // skip.
                this.kitScrollOffset = 0;
                // Layout is rebuilt so the highlight prefix and the kit column follow the new
                // selection.
                this.m_7856_();
            }).m_252987_(xMap, yMap, 110, 20).m_253136_());
            yMap += 22;
        }

        // Scroll-knappar Maps
        if (mapScrollOffset > 0) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("^"), b -> { mapScrollOffset--; this.m_7856_(); }).m_252987_(xMap, 20, 110, 15).m_253136_());
        }
        // Shown while maps remain below the page: with 12 maps, offsets 0 and 1 show it, but
        // offset 2 already shows maps 2 to 11 and hides it.
        if (mapScrollOffset + ITEMS_PER_PAGE < sortedMaps.size()) {
            this.m_142416_(Button.m_253074_(Component.m_237113_("v"), b -> { mapScrollOffset++; this.m_7856_(); }).m_252987_(xMap, yMap, 110, 15).m_253136_());
        }

        if (selectedMap != null) {
            // --- KOLUMN 2: KITS (Mitten) ---
            int xKit = 150;
            int yKit = 40;
            // Each key is expected to map to a list; the sort reorders that stored list itself.
            List<String> kits = mapKits.get(selectedMap);
            kits.sort(String::compareToIgnoreCase);

            int visibleKits = Math.min(kits.size() - kitScrollOffset, ITEMS_PER_PAGE);
            for (int i = 0; i < visibleKits; i++) {
                String kName = kits.get(kitScrollOffset + i);
                // Kit-namn (knappen gör inget)
                this.m_142416_(Button.m_253074_(Component.m_237113_(kName), b -> {
                }).m_252987_(xKit, yKit, 100, 20).m_253136_());

                // Delete-knapp
                this.m_142416_(Button.m_253074_(Component.m_237113_("\u00a7cX"), b -> {
                    // Only sends the request; this screen's lists and rows stay as they are.
                    PacketHandler.INSTANCE.sendToServer(new DeleteKitPacket(selectedMap, kName));
                }).m_252987_(xKit + 102, yKit, 20, 20).m_253136_());
                yKit += 22;
            }

            // Scroll-knappar Kits
            if (kitScrollOffset > 0) {
                this.m_142416_(Button.m_253074_(Component.m_237113_("^"), b -> { kitScrollOffset--; this.m_7856_(); }).m_252987_(xKit, 20, 122, 15).m_253136_());
            }
            if (kitScrollOffset + ITEMS_PER_PAGE < kits.size()) {
                this.m_142416_(Button.m_253074_(Component.m_237113_("v"), b -> { kitScrollOffset++; this.m_7856_(); }).m_252987_(xKit, yKit, 122, 15).m_253136_());
            }

            // --- SKAPA NYTT (Nederst) ---
            this.kitNameField = new EditBox(this.f_96547_, xKit, this.f_96544_ - 35, 100, 20, Component.m_237115_("combat_zone.admin_kit.kit_name_field"));
            this.m_7787_(this.kitNameField);

            this.m_142416_(Button.m_253074_(Component.m_237115_("combat_zone.admin_kit.create_new"), b -> {
                // Surrounding spaces are trimmed, and a blank or whitespace-only name sends
                // nothing.
                String name = kitNameField.m_94155_().trim();
                if (!name.isEmpty()) {
                    PacketHandler.INSTANCE.sendToServer(new CreateKitFromInvPacket(selectedMap, name));
                }
            }).m_252987_(xKit + 105, this.f_96544_ - 35, 120, 20).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, -1);

        // Titlar för kolumnerna
        graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_kit.maps_count", new Object[]{sortedMaps.size()}), 20, 10, 0xFFAAAAAA);
        // Same condition under which m_7856_ assigns kitNameField, so the field is never drawn
        // before it exists.
        if (selectedMap != null) {
            graphics.m_280430_(this.f_96547_, Component.m_237110_("combat_zone.admin_kit.kits_for", new Object[]{selectedMap}), 150, 10, 0xFFAAAAAA);
            kitNameField.m_88315_(graphics, mouseX, mouseY, partialTick);
            graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_kit.new_kit_name"), 150, this.f_96544_ - 48, 0xFFAAAAAA);
        }

        // Super call comes after the headings and field, so whatever it draws lands on top of
        // them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
