/*
 * An admin screen for laying out a 54-slot shop: items are picked up as copies from the player's
 * inventory, dropped onto a 9-by-6 grid, and priced in a small dialog. Shop contents live in two
 * local maps, slot to serialized item string and serialized item string to price, so every slot
 * holding an identical item shares one price. Drawing and click handling each recompute the same
 * grid geometry from the screen size. The done button calls m_7379_, which sends both maps to the
 * server in a SaveVDShopPacket. While the price dialog is open, clicks skip the grid and Enter or
 * Escape act on the dialog.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.SaveVDShopPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class AdminVDShopScreen extends Screen {

    /**
     * Slot index (0 to 53) to the serialized stack shown there; entries are removed by right-click
     * and overwritten by a new drop.
     */
    private final Map<Integer, String> shopItems;
    /**
     * Prices are keyed by the serialized stack, not by slot, so removing a slot leaves its price
     * entry behind and an identical item placed later reuses it.
     */
    private final Map<String, Integer> shopPrices;
    /**
     * Stack currently carried by the cursor; it is always a copy, so picking up never changes the
     * player's real inventory.
     */
    private ItemStack heldStack = ItemStack.f_41583_;

    private boolean showPriceDialog = false;
    private int editingSlot = -1;
    private String editingNbt = "";
    private ItemStack editingStack = ItemStack.f_41583_;
    private EditBox priceBox;
    private Button savePriceBtn;
    private Button cancelPriceBtn;
    private Button doneBtn;

    /**
     * Both maps are copied into LinkedHashMaps, so edits here never touch the caller's maps, and a
     * null argument becomes an empty map.
     */
    public AdminVDShopScreen(Map<Integer, String> shopItems, Map<String, Integer> shopPrices) {
        super(Component.m_237115_("combat_zone.admin_vd_shop.title"));
        this.shopItems = new LinkedHashMap<>(shopItems != null ? shopItems : Map.of());
        this.shopPrices = new LinkedHashMap<>(shopPrices != null ? shopPrices : Map.of());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // Centres a 256-pixel-tall panel but never lets it start above y=4; for a height of 300
        // this gives 22, for 200 it gives 4 instead of -28.
        int guiTop = Math.max(4, (this.f_96544_ - 256) / 2);
        // Placed at guiTop+228, just below the hotbar row, which ends at guiTop+225.
        doneBtn = Button.m_253074_(Component.m_237115_("combat_zone.admin_vd_shop.save_exit"), b -> m_7379_())
                .m_252987_(cx - 50, guiTop + 228, 100, 20).m_253136_();
        m_142416_(doneBtn);
        priceBox = new EditBox(this.f_96547_, cx - 40, cy - 5, 80, 18,
                Component.m_237115_("combat_zone.admin_vd_shop.price_field"));
        // Eight characters cap the largest typed price at 99999999, which fits in an int, so
        // parsing in savePrice cannot overflow.
        priceBox.m_94199_(8);
        // The price box and both dialog buttons start with these flags false; openPriceDialog sets
        // them true and closePriceDialog sets them false again.
        priceBox.m_94194_(false);
        priceBox.m_93692_(false);
        m_142416_(priceBox);
        savePriceBtn = Button.m_253074_(Component.m_237115_("combat_zone.admin_vd_shop.save"), b -> savePrice())
                .m_252987_(cx - 65, cy + 20, 60, 20).m_253136_();
        savePriceBtn.f_93624_ = false;
        m_142416_(savePriceBtn);
        cancelPriceBtn = Button.m_253074_(Component.m_237115_("combat_zone.admin_vd_shop.cancel"), b -> closePriceDialog())
                .m_252987_(cx + 5, cy + 20, 60, 20).m_253136_();
        cancelPriceBtn.f_93624_ = false;
        m_142416_(cancelPriceBtn);
    }

    /**
     * The caller passes the stored price; any value of 0 or less is shown as the default of 100.
     */
    private void openPriceDialog(int slot, String nbt, ItemStack stack, int currentPrice) {
        editingSlot = slot;
        editingNbt = nbt;
        editingStack = stack;
        showPriceDialog = true;
        priceBox.m_94144_(String.valueOf(currentPrice > 0 ? currentPrice : 100));
        priceBox.m_94194_(true);
        priceBox.m_93692_(true);
        savePriceBtn.f_93624_ = true;
        cancelPriceBtn.f_93624_ = true;
        // Set false while the dialog is up and back to true in closePriceDialog.
        doneBtn.f_93623_ = false;
    }

    private void savePrice() {
        if (showPriceDialog && !editingNbt.isEmpty()) {
            int price = 100;
            // Text that does not parse keeps the default 100, and parsed values are clamped to at
            // least 1: "abc" stores 100, while "0" and "-5" both store 1.
            try { price = Math.max(1, Integer.parseInt(priceBox.m_94155_().trim())); } catch (NumberFormatException ignored) {}
            // Stored under the serialized stack, so every slot holding an identical item now shows
            // this price.
            shopPrices.put(editingNbt, price);
            Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11871_, 1.2f));
        }
        // Runs even when the guard fails, so pressing save always leaves the dialog closed.
        closePriceDialog();
    }

    private void closePriceDialog() {
        showPriceDialog = false;
        editingSlot = -1;
        editingNbt = "";
        editingStack = ItemStack.f_41583_;
        priceBox.m_94194_(false);
        priceBox.m_93692_(false);
        savePriceBtn.f_93624_ = false;
        cancelPriceBtn.f_93624_ = false;
        doneBtn.f_93623_ = true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int guiLeft = cx - 90;
        int guiTop = Math.max(4, (this.f_96544_ - 256) / 2);

        // The panel spans guiLeft-8 to guiLeft+170, which is 178 pixels: the 162-pixel grid (9
        // slots of 18) plus 8 pixels of margin on each side, matching the outline below.
        graphics.m_280509_(guiLeft - 8, guiTop - 6, guiLeft + 162 + 8, guiTop + 252, 0xDD151515);
        graphics.m_280637_(guiLeft - 8, guiTop - 6, 178, 258, 0xFF666666);

        graphics.m_280653_(this.f_96547_, this.f_96539_, cx, guiTop, 0xFFFFCC00);
        Component subtitle = Component.m_237115_("combat_zone.admin_vd_shop.subtitle");
        graphics.m_280653_(this.f_96547_, subtitle, cx, guiTop + 11, 0xFFAAAAAA);

        int shopYStart = guiTop + 24;
        // Slot n sits at row n/9 and column n%9; slot 20, for example, is row 2, column 2, drawn
        // at guiLeft+36, shopYStart+36.
        for (int slot = 0; slot < 54; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            int sx = guiLeft + col * 18;
            int sy = shopYStart + row * 18;
            graphics.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF282828);
            graphics.m_280637_(sx, sy, 18, 18, 0xFF3F3F3F);
            if (shopItems.containsKey(slot)) {
                String nbt = shopItems.get(slot);
                // The stored string is turned back into a stack on every frame; an empty result
                // draws nothing, so the slot looks free even though the map still holds it.
                ItemStack stack = GameData.nbtToStack(nbt);
                if (!stack.m_41619_()) {
                    graphics.m_280203_(stack, sx + 1, sy + 1);
                    graphics.m_280370_(this.f_96547_, stack, sx + 1, sy + 1);
                    int price = shopPrices.getOrDefault(nbt, 100);
                    // Prices of 1000 and up are shown in whole thousands, truncated: 1500 and 1999
                    // both show "1k", and 25000 shows "25k".
                    String pStr = price >= 1000 ? (price / 1000) + "k" : String.valueOf(price);
                    // Price label is drawn at half scale, so coordinates are doubled
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_85841_(0.5f, 0.5f, 1.0f);
                    graphics.m_280056_(this.f_96547_, "§6" + pStr, (sx + 2) * 2, (sy + 1) * 2, 0xFFFFD700, true);
                    graphics.m_280168_().m_85849_();
                }
            }
        }

        // Six shop rows of 18 pixels take 108 pixels, and 7 more leave room for the inventory
        // label.
        int invYStart = shopYStart + 108 + 7;
        graphics.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.admin_vd_shop.player_inventory"),
            guiLeft, invYStart - 1, 0xFFBBBBBB);
        Inventory inv = this.f_96541_ != null
            && this.f_96541_.f_91074_ != null
            ? this.f_96541_.f_91074_.m_150109_() : null;
        int invSlotY = invYStart + 10;
        if (inv != null) {
            // The first 27 slots drawn here read inventory indices 9 to 35; indices 0 to 8 are
            // drawn afterwards as a separate row below.
            for (int i = 0; i < 27; i++) {
                int row = i / 9; int col = i % 9;
                int sx = guiLeft + col * 18; int sy = invSlotY + row * 18;
                graphics.m_280509_(sx, sy, sx + 18, sy + 18, 0xFF222222);
                graphics.m_280637_(sx, sy, 18, 18, 0xFF353535);
                ItemStack stack = inv.m_8020_(9 + i);
                if (!stack.m_41619_()) {
                    graphics.m_280203_(stack, sx + 1, sy + 1);
                    graphics.m_280370_(this.f_96547_, stack, sx + 1, sy + 1);
                }
            }
            // The extra row sits 4 pixels under the 54-pixel grid above it.
            int hotbarY = invSlotY + 54 + 4;
            for (int i = 0; i < 9; i++) {
                int sx = guiLeft + i * 18;
                graphics.m_280509_(sx, hotbarY, sx + 18, hotbarY + 18, 0xFF2A2A2A);
                graphics.m_280637_(sx, hotbarY, 18, 18, 0xFF4A4A4A);
                ItemStack stack = inv.m_8020_(i);
                if (!stack.m_41619_()) {
                    graphics.m_280203_(stack, sx + 1, hotbarY + 1);
                    graphics.m_280370_(this.f_96547_, stack, sx + 1, hotbarY + 1);
                }
            }
        }

        // Widgets are drawn here, after the grids but before the tooltips, the carried stack and
        // the dialog, so those all appear on top of them.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);

        // Tooltips are shown only when the cursor carries nothing and no dialog is open.
        if (!showPriceDialog && heldStack.m_41619_()) {
            for (int slot = 0; slot < 54; slot++) {
                int row = slot / 9; int col = slot % 9;
                int sx = guiLeft + col * 18; int sy = shopYStart + row * 18;
                if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                    if (shopItems.containsKey(slot)) {
                        String nbt = shopItems.get(slot);
                        ItemStack stack = GameData.nbtToStack(nbt);
                        if (!stack.m_41619_()) {
                            List<Component> tooltip = new ArrayList<>(m_280152_(this.f_96541_, stack));
                            int price = shopPrices.getOrDefault(nbt, 100);
                            tooltip.add(Component.m_237119_());
                            tooltip.add(Component.m_237110_("combat_zone.admin_vd_shop.tooltip.price", price));
                            tooltip.add(Component.m_237115_("combat_zone.admin_vd_shop.tooltip.edit"));
                            tooltip.add(Component.m_237115_("combat_zone.admin_vd_shop.tooltip.remove"));
                            graphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
                        }
                    }
                }
            }
            if (inv != null) {
                for (int i = 0; i < 27; i++) {
                    int row = i / 9; int col = i % 9;
                    int sx = guiLeft + col * 18; int sy = invSlotY + row * 18;
                    if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                        ItemStack stack = inv.m_8020_(9 + i);
                        if (!stack.m_41619_()) {
                            List<Component> tooltip = new ArrayList<>(m_280152_(this.f_96541_, stack));
                            tooltip.add(Component.m_237115_("combat_zone.admin_vd_shop.tooltip.pick_up"));
                            graphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
                        }
                    }
                }
                int hotbarY = invSlotY + 54 + 4;
                for (int i = 0; i < 9; i++) {
                    int sx = guiLeft + i * 18;
                    if (mouseX >= sx && mouseX < sx + 18 && mouseY >= hotbarY && mouseY < hotbarY + 18) {
                        ItemStack stack = inv.m_8020_(i);
                        if (!stack.m_41619_()) {
                            List<Component> tooltip = new ArrayList<>(m_280152_(this.f_96541_, stack));
                            tooltip.add(Component.m_237115_("combat_zone.admin_vd_shop.tooltip.pick_up"));
                            graphics.m_280677_(this.f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
                        }
                    }
                }
            }
        }

        // The carried stack is centred on the cursor by shifting it 8 pixels, half an item icon.
        if (!heldStack.m_41619_()) {
            graphics.m_280203_(heldStack, mouseX - 8, mouseY - 8);
            graphics.m_280370_(this.f_96547_, heldStack, mouseX - 8, mouseY - 8);
        }

        if (showPriceDialog) {
            // This overlay is drawn over the widgets already drawn by super, so the three dialog
            // widgets are drawn again below to stay visible above it.
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x88000000);
            int dw = 150; int dh = 90; int dx = cx - dw / 2; int dy = cy - dh / 2;
            graphics.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF1E1E1E);
            graphics.m_280637_(dx, dy, dw, dh, 0xFFFFAA00);
            graphics.m_280653_(this.f_96547_, Component.m_237115_("combat_zone.admin_vd_shop.set_price"), cx, dy + 8, 0xFFFFFFFF);
            if (!editingStack.m_41619_()) graphics.m_280203_(editingStack, cx - 8, dy + 20);
            graphics.m_280653_(this.f_96547_,
                Component.m_237115_("combat_zone.admin_vd_shop.points_label"), cx, dy + 38, 0xFFDDDDDD);
            priceBox.m_88315_(graphics, mouseX, mouseY, partialTicks);
            savePriceBtn.m_88315_(graphics, mouseX, mouseY, partialTicks);
            cancelPriceBtn.m_88315_(graphics, mouseX, mouseY, partialTicks);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the dialog is open, clicks skip the grid logic and go straight to the widget
        // handling in super.
        if (showPriceDialog) return super.m_6375_(mouseX, mouseY, button);
        int cx = this.f_96543_ / 2;
        int guiLeft = cx - 90;
        int guiTop = Math.max(4, (this.f_96544_ - 256) / 2);
        int shopYStart = guiTop + 24;

        for (int slot = 0; slot < 54; slot++) {
            int row = slot / 9; int col = slot % 9;
            int sx = guiLeft + col * 18; int sy = shopYStart + row * 18;
            if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                // Right-click clears an occupied slot; on an empty slot it falls through without
                // consuming the click.
                if (button == 1) {
                    if (shopItems.containsKey(slot)) {
                        shopItems.remove(slot);
                        if (this.f_96541_ != null)
                            this.f_96541_.m_91106_().m_120367_(
                                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.8f));
                        return true;
                    }
                } else if (button == 0) {
                    // Dropping a carried stack overwrites whatever the slot held and empties the
                    // cursor, then opens the dialog with any price already stored for an identical
                    // item.
                    if (!heldStack.m_41619_()) {
                        String nbt = GameData.stackToNbt(heldStack);
                        shopItems.put(slot, nbt);
                        int existingPrice = shopPrices.getOrDefault(nbt, 100);
                        // The copy is taken before the cursor is cleared, because it is needed as
                        // the dialog's preview stack.
                        ItemStack placed = heldStack.m_41777_();
                        heldStack = ItemStack.f_41583_;
                        if (this.f_96541_ != null)
                            this.f_96541_.m_91106_().m_120367_(
                                SimpleSoundInstance.m_119752_(SoundEvents.f_11675_, 1.0f));
                        openPriceDialog(slot, nbt, placed, existingPrice);
                        return true;
                    } else if (shopItems.containsKey(slot)) {
                        String nbt = shopItems.get(slot);
                        ItemStack stack = GameData.nbtToStack(nbt);
                        int existingPrice = shopPrices.getOrDefault(nbt, 100);
                        openPriceDialog(slot, nbt, stack, existingPrice);
                        return true;
                    }
                }
            }
        }
        Inventory inv = this.f_96541_ != null && this.f_96541_.f_91074_ != null
            ? this.f_96541_.f_91074_.m_150109_() : null;
        if (inv != null) {
            int invYStart = shopYStart + 108 + 7;
            int invSlotY = invYStart + 10;
            for (int i = 0; i < 27; i++) {
                int row = i / 9; int col = i % 9;
                int sx = guiLeft + col * 18; int sy = invSlotY + row * 18;
                if (mouseX >= sx && mouseX < sx + 18 && mouseY >= sy && mouseY < sy + 18) {
                    // Grid cell i reads inventory index 9+i, matching the drawing code above.
                    ItemStack stack = inv.m_8020_(9 + i);
                    if (!stack.m_41619_()) {
                        // Picking up again replaces any stack already carried.
                        heldStack = stack.m_41777_();
                        if (this.f_96541_ != null)
                            this.f_96541_.m_91106_().m_120367_(
                                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.1f));
                        return true;
                    }
                }
            }
            int hotbarY = invSlotY + 54 + 4;
            for (int i = 0; i < 9; i++) {
                int sx = guiLeft + i * 18;
                if (mouseX >= sx && mouseX < sx + 18 && mouseY >= hotbarY && mouseY < hotbarY + 18) {
                    ItemStack stack = inv.m_8020_(i);
                    if (!stack.m_41619_()) {
                        heldStack = stack.m_41777_();
                        if (this.f_96541_ != null)
                            this.f_96541_.m_91106_().m_120367_(
                                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.1f));
                        return true;
                    }
                }
            }
        }
        // A click anywhere else while carrying a stack drops the stack and is consumed, so it
        // never reaches super.
        if (!heldStack.m_41619_()) { heldStack = ItemStack.f_41583_; return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys are checked for the dialog first, so Escape here closes only the dialog and does
        // not reach super.
        if (showPriceDialog) {
            // Enter / keypad Enter saves, Escape cancels
            if (keyCode == 257 || keyCode == 335) { savePrice(); return true; }
            if (keyCode == 256) { closePriceDialog(); return true; }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Sends both maps to the server before super runs; the done button reaches the server through
     * this method.
     */
    @Override
    public void m_7379_() {
        PacketHandler.INSTANCE.sendToServer(new SaveVDShopPacket(shopItems, shopPrices));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() { return false; }
}
