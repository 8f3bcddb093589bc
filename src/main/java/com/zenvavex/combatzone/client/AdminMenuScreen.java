/*
 * Shows a two-level admin menu on the client: a main level with a village defense button and a
 * close button, and a submenu that opens the shop editor or boss editor screen or goes back. One
 * flag, inVdSubmenu, picks which button set m_7856_ lays out and which heading m_88315_ draws, and
 * the layout is rebuilt whenever the flag flips. Shop and boss data from the constructor are only
 * held and handed to the editor screens.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.GameData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client-side admin hub.
 * From this hub the admin can open the VD shop editor and the VD boss editor.
 */
public class AdminMenuScreen extends Screen {

    /**
     * Passed on unchanged, together with the prices, to AdminVDShopScreen.
     */
    private final Map<Integer, String> globalShopItems;
    private final Map<String, Integer> globalShopPrices;
    /**
     * Never null once constructed; a null argument is replaced by an empty list.
     */
    private final List<GameData.VDBossData> globalBosses;
    /**
     * Always positive: zero or negative input becomes 15.
     */
    private final int bossWaveInterval;
    /**
     * Starts false, so the screen opens on the main level.
     */
    private boolean inVdSubmenu = false;

    public AdminMenuScreen(Map<Integer, String> globalShopItems, Map<String, Integer> globalShopPrices) {
        // Form without boss data: no bosses and an interval of 15.
        this(globalShopItems, globalShopPrices, null, 15);
    }

    public AdminMenuScreen(Map<Integer, String> globalShopItems, Map<String, Integer> globalShopPrices,
                           List<GameData.VDBossData> globalBosses, int bossWaveInterval) {
        super(Component.m_237115_("combat_zone.admin_menu.title"));
        this.globalShopItems = globalShopItems;
        this.globalShopPrices = globalShopPrices;
        this.globalBosses = globalBosses != null ? globalBosses : new ArrayList<>();
        this.bossWaveInterval = bossWaveInterval > 0 ? bossWaveInterval : 15;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.m_169413_();
        // Buttons are placed relative to the screen center.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        if (!inVdSubmenu) {
            // --- Main admin menu ---
            this.m_142416_(Button.m_253074_(
                Component.m_237115_("combat_zone.admin_menu.village_defense"), b -> {
                    // Flag flips first so the rebuild below lays out the submenu buttons.
                    inVdSubmenu = true;
                    this.m_7856_();
                }).m_252987_(cx - 80, cy - 30, 160, 24).m_253136_());

            this.m_142416_(Button.m_253074_(
                Component.m_237115_("combat_zone.admin_menu.close"), b -> m_7379_())
                .m_252987_(cx - 50, cy + 20, 100, 20).m_253136_());

        } else {
            // --- VD submenu ---
            this.m_142416_(Button.m_253074_(
                Component.m_237115_("combat_zone.admin_menu.vd_shop_editor"), b ->
                    Minecraft.m_91087_().m_91152_(new AdminVDShopScreen(globalShopItems, globalShopPrices))
                ).m_252987_(cx - 90, cy - 40, 180, 22).m_253136_());

            // Boss editor gets the list and interval checked in the constructor.
            this.m_142416_(Button.m_253074_(
                Component.m_237115_("combat_zone.admin_menu.vd_boss_editor"), b ->
                    Minecraft.m_91087_().m_91152_(new AdminVDBossScreen(globalBosses, bossWaveInterval))
                ).m_252987_(cx - 90, cy - 14, 180, 22).m_253136_());

            this.m_142416_(Button.m_253074_(
                Component.m_237115_("combat_zone.admin_menu.back"), b -> {
                    // Returns to the main level without closing the screen.
                    inVdSubmenu = false;
                    this.m_7856_();
                }).m_252987_(cx - 50, cy + 22, 100, 20).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mx, int my, float pt) {
        this.m_280273_(gfx);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        // Panel spans 220 by 130, from cy - 70 down to cy + 60; with a height of 240 it covers y
        // 50 to 180.
        int pw = 220, ph = 130;
        gfx.m_280509_(cx - pw/2, cy - 70, cx + pw/2, cy + 60, 0xDD181818);
        gfx.m_280637_(cx - pw/2, cy - 70, pw, ph, 0xFF555555);

        // Heading follows the same flag that chose the buttons.
        var heading = inVdSubmenu
            ? Component.m_237115_("combat_zone.admin_menu.heading_vd")
            : Component.m_237115_("combat_zone.admin_menu.heading_main");
        gfx.m_280653_(this.f_96547_, heading, cx, cy - 55, -1);

        // Super call comes after the panel and heading so its drawing lands over them.
        super.m_88315_(gfx, mx, my, pt);
    }

    @Override public boolean m_7043_() { return false; }
}
