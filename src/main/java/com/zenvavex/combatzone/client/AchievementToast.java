/*
 * Toast for an earned achievement, drawn as a 215 by 34 panel with a tier-coloured stripe, a tier
 * icon, a header, a shortened title and a reward badge. addOrUpdate queues a new instance on the
 * game's toast component. On each draw the toast records when it was first drawn and plays a sound
 * once. It stays visible for 5000 ms counted from that first draw.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.Achievement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AchievementToast implements Toast {

    private final Achievement achievement;
    /**
     * Time value seen on the first draw; zero means not drawn yet, so the display time is measured
     * from the first render rather than from creation.
     */
    private long firstDrawTime;
    /**
     * Makes the sound play on the first draw only, not on every frame.
     */
    private boolean playedSound = false;

    public AchievementToast(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public int m_7828_() {
        return 215;
    }

    @Override
    public int m_94899_() {
        return 34;
    }

    @Override
    public Toast.Visibility m_7172_(GuiGraphics graphics, ToastComponent component, long timeSinceLastVisible) {
        if (this.firstDrawTime == 0) {
            this.firstDrawTime = timeSinceLastVisible;
        }
        
        if (!this.playedSound) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(net.minecraft.sounds.SoundEvents.f_12496_, 1.2F));
            this.playedSound = true;
        }

        int w = this.m_7828_();
        int h = this.m_94899_();

        Achievement.TrophyTier tier = achievement.getTier();
        int tierColor = tier.getColor();
        
        // Фон тоста (тёмное стекло с рамкой)
        graphics.m_280509_(0, 0, w, h, 0xF20B101D);
        graphics.m_280637_(0, 0, w, h, 0x44FFFFFF);
        
        // Цветная полоска-индикатор слева (уровень редкости)
        graphics.m_280509_(0, 0, 3, h, tierColor);
        graphics.m_280509_(3, 0, 4, h, 0xFF0070D1);

        // Отрисовка квадратной иконки трофея
        int badgeX = 8;
        int badgeY = 7;
        int badgeSize = 20;
        graphics.m_280509_(badgeX, badgeY, badgeX + badgeSize, badgeY + badgeSize, 0xDD1E293B);
        graphics.m_280637_(badgeX, badgeY, badgeSize, badgeSize, tierColor);
        
        ItemStack iconStack;
        switch (tier) {
            case LEGENDARY: iconStack = new ItemStack(Items.f_42686_); break;
            case GOLD: iconStack = new ItemStack(Items.f_42417_); break;
            case SILVER: iconStack = new ItemStack(Items.f_42416_); break;
            default: iconStack = new ItemStack(Items.f_151052_); break;
        }
        
        graphics.m_280203_(iconStack, badgeX + 2, badgeY + 2);

        // Заголовок
        Font font = component.m_94929_().f_91062_;
        
        Component headerText = Component.m_237110_("combat_zone.achievement.toast.header", 
                I18n.m_118938_(tier.getNameKey()).toUpperCase());
        graphics.m_280614_(font, headerText, 34, 6, tierColor, false);
        
        // Короткое название
        String title = I18n.m_118938_(achievement.getTitleKey());
        // Titles wider than 90 px are cut to 84 px plus an ellipsis, leaving room for the reward
        // badge on the right.
        if (font.m_92895_(title) > 90) {
            title = font.m_92834_(title, 84) + "…";
        }
        graphics.m_280056_(font, "§f" + title, 34, 18, 0xFFFFFFFF, false);

        // Плашка вознаграждения справа
        String rewardText = "§a+" + achievement.getXpReward() + " XP §6+" + achievement.getCoinReward() + " 🪙";
        int rewW = font.m_92895_(rewardText) + 6;
        // The badge is right-aligned 6 px from the edge, and its width fits the text plus 3 px of
        // padding on each side.
        int rewX = w - rewW - 6;
        graphics.m_280509_(rewX, 10, rewX + rewW, 23, 0xEE141C2E);
        graphics.m_280637_(rewX, 10, rewW, 13, 0x8800FF7F);
        graphics.m_280056_(font, rewardText, rewX + 3, 13, 0xFFFFFFFF, false);

        // Example: if first drawn at t = 1000, the toast shows until t reaches 6000 and then
        // reports HIDE.
        return timeSinceLastVisible - this.firstDrawTime < 5000L ? Toast.Visibility.SHOW : Toast.Visibility.HIDE;
    }

    // Показывает тост о полученном достижении
    public static void addOrUpdate(Achievement achievement) {
        Minecraft mc = Minecraft.m_91087_();
        // Does nothing when the toast component is unavailable or the achievement is null;
        // otherwise each call adds a new toast, even for an achievement already on screen.
        if (mc.m_91300_() != null && achievement != null) {
            mc.m_91300_().m_94922_(new AchievementToast(achievement));
        }
    }
}
