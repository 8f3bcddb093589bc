/*
 * Builds a main menu with four large buttons stacked at the left and two small icon buttons near
 * the bottom. Each button is either a ModernButton or a plain Button, chosen by useModernButtons
 * when the widgets are added. Drawing reads time since construction to fade in a dark overlay,
 * grow a sidebar gradient and fade in a version label. ModernButton runs its own staggered fade-in
 * by index and eases a per-button hover value on each draw. Both timers start when an object is
 * created, so a freshly built menu replays the animation.
 */
package com.zenvavex.combatzone.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.zenvavex.combatzone.config.CombatZoneConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Современное главное меню Combat Zone.
 */
public class CustomMainMenuScreen extends Screen {
    /**
     * Also drawn by CombatZoneSettingsScreen when its modern background is on.
     */
    public static final ResourceLocation BACKGROUND = new ResourceLocation("combat_zone", "textures/gui/main_menu_bg.png");
    /**
     * Set once in the constructor; every fade in the draw method is measured from it.
     */
    private final long startTime;

    public CustomMainMenuScreen() {
        super(Component.m_237115_("narrator.screen.title"));
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 180;
        int buttonHeight = 24;
        int x = 40;
        // The four main buttons are placed around the vertical middle. For example, at height 240
        // startY is 60 and the buttons sit at y 60, 90, 120 and 150.
        int startY = this.f_96544_ / 2 - 60;
        int spacing = 30;

        // Основные кнопки (Singleplayer, Multiplayer, Options, Quit)
        addMenuButton(x, startY, buttonWidth, buttonHeight, Component.m_237115_("menu.singleplayer"), 0, b -> this.f_96541_.m_91152_(new SelectWorldScreen(this)));
        addMenuButton(x, startY + spacing, buttonWidth, buttonHeight, Component.m_237115_("menu.multiplayer"), 1, b -> this.f_96541_.m_91152_(new JoinMultiplayerScreen(this)));
        addMenuButton(x, startY + spacing * 2, buttonWidth, buttonHeight, Component.m_237115_("menu.options"), 2, b -> this.f_96541_.m_91152_(new OptionsScreen(this, this.f_96541_.f_91066_)));
        addMenuButton(x, startY + spacing * 3, buttonWidth, buttonHeight, Component.m_237115_("menu.quit"), 3, b -> this.f_96541_.m_91395_());

        // Мелкие кнопки (Язык, Доступность)
        addMenuButton(x, this.f_96544_ - 35, 22, 22, Component.m_237113_("🌐"), 4, b -> this.f_96541_.m_91152_(new LanguageSelectScreen(this, this.f_96541_.f_91066_, this.f_96541_.m_91102_())));
        addMenuButton(x + 27, this.f_96544_ - 35, 22, 22, Component.m_237113_("♿"), 5, b -> this.f_96541_.m_91152_(new AccessibilityOptionsScreen(this, this.f_96541_.f_91066_)));
    }

    /**
     * The useModernButtons choice is read only here, so a change shows only after the buttons are
     * added again. The index matters only to ModernButton, for its fade delay; the plain path
     * ignores it.
     */
    private void addMenuButton(int x, int y, int w, int h, Component text, int index, Button.OnPress press) {
        if (CombatZoneConfig.useModernButtons) {
            this.m_142416_(new ModernButton(x, y, w, h, text, index, press));
        } else {
            this.m_142416_(Button.m_253074_(text, press).m_252987_(x, y, w, h).m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float totalTime = (System.currentTimeMillis() - startTime) / 1000.0f;
        boolean animate = CombatZoneConfig.showAnimations;
        // With animations on, fade climbs linearly and reaches 1 after about 0.67 s. For example,
        // fade is 0.6 at 0.4 s. With animations off it is always 1.
        float fade = animate ? Mth.m_14036_(totalTime * 1.5f, 0, 1) : 1.0f;

        if (CombatZoneConfig.useModernBackground) {
            RenderSystem.setShaderColor(1, 1, 1, 1); // Сброс цвета
            g.m_280163_(BACKGROUND, 0, 0, 0.0F, 0.0F, this.f_96543_, this.f_96544_, this.f_96543_, this.f_96544_);
            // Scales 0x77 by fade into the alpha byte with RGB left at zero, giving black. At fade
            // 0.6 the alpha is (int)(119 * 0.6) = 71.
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, (int)(0x77 * fade) << 24);
        } else {
            this.m_280273_(g);
        }

        if (CombatZoneConfig.useModernBackground) {
            // The sidebar widens from 0 to 280 pixels as fade rises, and it is drawn only with the
            // modern background.
            int sidebarWidth = animate ? (int)(280 * fade) : 280;
            g.m_280024_(0, 0, sidebarWidth, this.f_96544_, 0xAA000000, 0); 
        }

        String mcVer = "Minecraft 1.20.1";
        int verAlpha = (int)(0x66*fade);
        // The game's text renderer treats a colour whose alpha is below 4 as fully opaque.
        // Skipping those values keeps the label from flashing at full brightness on the first
        // frames.
        if (verAlpha >= 4) {
            g.m_280056_(this.f_96547_, mcVer, this.f_96543_ - this.f_96547_.m_92895_(mcVer) - 10, this.f_96544_ - 15, verAlpha << 24 | 0xFFFFFF, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public void m_7379_() {}
    @Override public boolean m_7043_() { return false; }

    /**
     * Draws a translucent rectangle, a 1-pixel border and centred text instead of the standard
     * button look. creationTime and hoverProgress belong to each instance, so rebuilt buttons
     * restart their animation.
     */
    public static class ModernButton extends Button {
        private final int index;
        private final long creationTime;
        /**
         * Kept between 0 and 1 and advanced on every draw call; it is the factor for all hover
         * colour blends.
         */
        private float hoverProgress = 0.0f;

        public ModernButton(int x, int y, int width, int height, Component text, int index, OnPress press) {
            super(x, y, width, height, text, press, f_252438_);
            this.index = index;
            this.creationTime = System.currentTimeMillis();
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Returning here skips the hover update as well, so hover easing pauses while f_93624_
            // is false.
            if (!this.f_93624_) return;

            // Анимация появления с задержкой
            boolean animate = CombatZoneConfig.showAnimations;
            float time = (System.currentTimeMillis() - creationTime) / 1000.0f;
            // The 0.1-per-index offset staggers the buttons. Full opacity comes at (1 + 0.1 *
            // index) / 2.5 seconds: 0.4 s for index 0 and 0.6 s for index 5.
            float buttonFade = animate ? Mth.m_14036_(time * 2.5f - (index * 0.1f), 0, 1) : 1.0f;
            float slide = animate ? (1.0f - buttonFade) * 15 : 0;
            
            boolean hovered = this.m_198029_();
            // The step is partialTick * 0.2 per draw call, not real elapsed time. With partialTick
            // 0.5, ten hovered draws take it from 0 to 1.
            if (hovered) hoverProgress = Math.min(1.0f, hoverProgress + partialTick * 0.2f);
            else hoverProgress = Math.max(0, hoverProgress - partialTick * 0.2f);
            
            int alpha = (int)(255 * buttonFade);
            // hoverProgress has already been updated by this point, so it keeps easing even while
            // the button is too faint to draw.
            if (alpha < 5) return;

            int xPos = this.m_252754_();
            
            // Плавная смена цветов при наведении
            int baseAlpha = (int)(alpha * 0.25f);
            int hoverAlpha = (int)(alpha * 0.7f);

            // Blends a white tint at baseAlpha toward orange at hoverAlpha as hoverProgress rises.
            int bgColor = interpolateColor(baseAlpha << 24 | 0xFFFFFF, (hoverAlpha << 24) | 0xFFA500, hoverProgress);
            int borderColor = interpolateColor(0x33FFFFFF, 0xAAFFA500, hoverProgress);
            
            g.m_280509_(xPos, this.m_252907_(), xPos + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);
            
            // Multiplies the border's own alpha by alpha / 255 so the border fades with the
            // button. At alpha 128 and no hover, 0x33 (51) becomes (int)(128 / 255f * 51) = 25.
            int finalBorderColor = ((int)(alpha / 255.0f * ((borderColor >> 24) & 0xFF)) << 24) | (borderColor & 0xFFFFFF);

            g.m_280509_(xPos, this.m_252907_(), xPos + this.f_93618_, this.m_252907_() + 1, finalBorderColor); // Top
            g.m_280509_(xPos, this.m_252907_() + this.f_93619_ - 1, xPos + this.f_93618_, this.m_252907_() + this.f_93619_, finalBorderColor); // Bottom
            g.m_280509_(xPos, this.m_252907_(), xPos + 1, this.m_252907_() + this.f_93619_, finalBorderColor); // Left
            g.m_280509_(xPos + this.f_93618_ - 1, this.m_252907_(), xPos + this.f_93618_, this.m_252907_() + this.f_93619_, finalBorderColor); // Right

            // An inactive button's text is grey.
            int textColor = this.f_93623_ ? interpolateColor(0xFFEEEEEE, 0xFFFFFFFF, hoverProgress) : 0xFFA0A0A0;
            // Only the RGB of textColor is kept; its alpha is replaced by the fade alpha. (height
            // - 8) / 2 centres an 8-pixel line, giving an offset of 8 for a 24-high button and 7
            // for a 22-high one.
            g.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(), xPos + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, (alpha << 24) | (textColor & 0xFFFFFF));
        }

        /**
         * Blends each of the four channels linearly and truncates the result, so factor 0 returns
         * color1 and factor 1 returns color2. For example, alpha 0x33 to 0xAA at factor 0.5 gives
         * 51 + 119 * 0.5 = 110.5, stored as 110.
         */
        private int interpolateColor(int color1, int color2, float factor) {
            int a1 = (color1 >> 24) & 0xFF; int r1 = (color1 >> 16) & 0xFF; int g1 = (color1 >> 8) & 0xFF; int b1 = color1 & 0xFF;
            int a2 = (color2 >> 24) & 0xFF; int r2 = (color2 >> 16) & 0xFF; int g2 = (color2 >> 8) & 0xFF; int b2 = color2 & 0xFF;
            int a = (int)(a1 + (a2 - a1) * factor); int r = (int)(r1 + (r2 - r1) * factor);
            int g = (int)(g1 + (g2 - g1) * factor); int b = (int)(b1 + (b2 - b1) * factor);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
