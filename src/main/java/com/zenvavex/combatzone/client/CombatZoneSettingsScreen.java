/*
 * Shows five on/off toggles, each bound to a static flag of CombatZoneConfig, plus a Done button
 * that decides which screen comes next. Every toggle writes its flag and calls
 * CombatZoneConfig.save the moment it changes, so Done saves nothing itself. Done compares the
 * current useCustomMenu value with the type of the screen this panel was opened from, so changing
 * the menu style here opens the matching main menu. Drawing paints either the shared
 * CustomMainMenuScreen.BACKGROUND texture under a dark overlay or the default backdrop. It then
 * adds a title, a left gradient and a section label, and the widgets are drawn last.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.config.CombatZoneConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Панель настроек Combat Zone.
 * Позволяет управлять визуальными эффектами и стилем интерфейса.
 */
public class CombatZoneSettingsScreen extends Screen {
    /**
     * The screen this panel was opened from; Done returns to it unless the menu choice no longer
     * matches its type.
     */
    private final Screen lastScreen;

    public CombatZoneSettingsScreen(Screen lastScreen) {
        super(Component.m_237115_("combat_zone.ui.settings.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        // Two 150-wide columns at centerX - 155 and centerX + 5 leave a 10-pixel gap centred on
        // the screen. Rows step down 30 pixels from y 60, so the HUD toggle sits at y 120.
        int centerX = this.f_96543_ / 2;
        int startY = 60;
        int spacing = 30;

        // Склейка 1: Глобальный переключатель меню
        this.m_142416_(CycleButton.m_168916_(CombatZoneConfig.useCustomMenu)
                .m_168936_(centerX - 155, startY, 150, 20, Component.m_237115_("combat_zone.ui.settings.custom_menu"), (btn, val) -> {
                    // The flag is set before save is called, and each toggle saves on its own
                    // change rather than waiting for Done.
                    CombatZoneConfig.useCustomMenu = val;
                    CombatZoneConfig.save();
                    if (!(lastScreen instanceof TitleScreen) && lastScreen instanceof CustomMainMenuScreen) {
                    }
                }));

        this.m_142416_(CycleButton.m_168916_(CombatZoneConfig.useModernButtons)
                .m_168936_(centerX + 5, startY, 150, 20, Component.m_237115_("combat_zone.ui.settings.modern_buttons"), (btn, val) -> {
                    CombatZoneConfig.useModernButtons = val;
                    CombatZoneConfig.save();
                }));

        // Склейка 2: Фон и Анимации
        this.m_142416_(CycleButton.m_168916_(CombatZoneConfig.useModernBackground)
                .m_168936_(centerX - 155, startY + spacing, 150, 20, Component.m_237115_("combat_zone.ui.settings.modern_bg"), (btn, val) -> {
                    CombatZoneConfig.useModernBackground = val;
                    CombatZoneConfig.save();
                }));

        this.m_142416_(CycleButton.m_168916_(CombatZoneConfig.showAnimations)
                .m_168936_(centerX + 5, startY + spacing, 150, 20, Component.m_237115_("combat_zone.ui.settings.ui_anim"), (btn, val) -> {
                    CombatZoneConfig.showAnimations = val;
                    CombatZoneConfig.save();
                }));

        // Склейка 3: HUD
        this.m_142416_(CycleButton.m_168916_(CombatZoneConfig.useModernHud)
                .m_168936_(centerX - 155, startY + spacing * 2, 150, 20, Component.m_237115_("combat_zone.ui.settings.modern_hud"), (btn, val) -> {
                    CombatZoneConfig.useModernHud = val;
                    CombatZoneConfig.save();
                }));

        // Кнопка Done
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), btn -> {
            // Example traces: menu turned off while lastScreen is a CustomMainMenuScreen opens a
            // new TitleScreen. Menu turned on while lastScreen is a TitleScreen opens a new
            // CustomMainMenuScreen. Any other pairing, including a lastScreen of some other type,
            // returns to lastScreen itself.
            if (!CombatZoneConfig.useCustomMenu && lastScreen instanceof CustomMainMenuScreen) {
                this.f_96541_.m_91152_(new TitleScreen());
            } else if (CombatZoneConfig.useCustomMenu && lastScreen instanceof TitleScreen) {
                this.f_96541_.m_91152_(new CustomMainMenuScreen());
            } else {
                this.f_96541_.m_91152_(lastScreen);
            }
        }).m_252987_(centerX - 100, this.f_96544_ - 40, 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (CombatZoneConfig.useModernBackground) {
            g.m_280163_(CustomMainMenuScreen.BACKGROUND, 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_, this.f_96544_);
            // The overlay alpha here is a fixed 0xBB, while the main menu fades its overlay in
            // over time.
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xBB000000);
        } else {
            this.m_280273_(g);
        }

        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);

        // Декоративный сайдбар
        g.m_280024_(0, 0, 100, this.f_96544_, 0x44000000, 0x00000000);

        // Секция заголовков
        g.m_280430_(this.f_96547_, Component.m_237115_("combat_zone.ui.settings.section_interface"), 10, 65, 0xFFAAAAAA);

        // Called after the backdrop and labels so the widgets are painted on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
