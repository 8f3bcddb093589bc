/*
 * Client screen that lists trophies by category in a scrollable card list and shows the player's
 * rank in the sidebar footer. Opening the screen asks the server for a sync, and the reply comes
 * in through handleSync. handleSync replaces the static progress and unlocked collections that
 * every frame reads, so the screen shows the last synced values until the reply lands. Each frame
 * works out the centred window size from the screen size, lays out the header, category tabs, rank
 * panel and the cards of the selected category, and clamps the scroll against the list height. The
 * click handler repeats the same layout numbers to hit-test the tabs, so the two must change
 * together.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.game.Achievement;
import com.zenvavex.combatzone.game.RankManager;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.RequestAchievementSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class AchievementScreen extends Screen {

    /**
     * Static so it outlives any one screen instance; keyed by achievement enum name, and a missing
     * key reads as zero progress.
     */
    private static Map<String, Integer> progressMap = new HashMap<>();
    /**
     * Enum names of unlocked achievements; its size is the unlocked count shown in the header.
     */
    private static Set<String> unlockedSet = new HashSet<>();

    private Achievement.Category selectedCategory = Achievement.Category.COMBAT;
    /**
     * Pixels scrolled down from the top of the list, kept between 0 and maxScroll.
     */
    private double scrollAmount = 0.0;
    /**
     * Recomputed on each render for the current category; the scroll handler clamps against the
     * value from the last rendered frame.
     */
    private int maxScroll = 0;

    public AchievementScreen() {
        super(Component.m_237115_("combat_zone.ui.achievements.title"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Sent on every initialisation; until the server answers, the cards show whatever was
        // synced last.
        PacketHandler.INSTANCE.sendToServer(new RequestAchievementSyncPacket());
    }

    public static void handleSync(Map<String, Integer> progress, Set<String> unlocked) {
        // Null inputs become empty collections, so render can call size, contains and getOrDefault
        // without checks; the passed collections are stored directly, not copied.
        progressMap = progress != null ? progress : new HashMap<>();
        unlockedSet = unlocked != null ? unlocked : new HashSet<>();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);

        // Центральное окно
        int w = Math.min(410, this.f_96543_ - 16);
        int h = Math.min(240, this.f_96544_ - 16);
        int x = (this.f_96543_ - w) / 2;
        int y = (this.f_96544_ - h) / 2;

        // Рамки главного окна
        graphics.m_280509_(x, y, x + w, y + h, 0xF20B101D);
        graphics.m_280637_(x, y, w, h, 0x33FFFFFF);
        graphics.m_280509_(x, y, x + w, y + 2, 0xFF0070D1);

        // 1. Шапка
        int headerH = 28;
        graphics.m_280509_(x + 1, y + 2, x + w - 1, y + headerH, 0xAA111827);
        graphics.m_280509_(x + 1, y + headerH - 1, x + w - 1, y + headerH, 0x22FFFFFF);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("combat_zone.ui.achievements.header"), x + 10, y + 9, 0xFFFFFFFF, false);

        // Общий счетчик достижений
        int totalUnlocked = unlockedSet.size();
        // The total counts every achievement in all categories, not just the selected one.
        int totalCount = com.zenvavex.combatzone.game.Achievement.values().length;
        String countText = I18n.m_118938_("combat_zone.ui.achievements.count", totalUnlocked, totalCount);
        int tw = f_96547_.m_92895_(countText);
        graphics.m_280056_(this.f_96547_, countText, x + w - tw - 10, y + 9, 0xFFFFFFFF, false);

        // 2. Сайдбар слева (Категории)
        int sidebarW = 122;
        graphics.m_280509_(x + 1, y + headerH, x + sidebarW, y + h - 1, 0x66080C14);
        graphics.m_280509_(x + sidebarW, y + headerH, x + sidebarW + 1, y + h - 1, 0x22FFFFFF);

        // Tabs start 6 px below the header and step 21 px (18 px tall plus a 3 px gap); m_6375_
        // uses the same numbers to find which tab was clicked.
        int catY = y + headerH + 6;
        for (com.zenvavex.combatzone.game.Achievement.Category cat : com.zenvavex.combatzone.game.Achievement.Category.values()) {
            boolean selected = selectedCategory == cat;
            int tabH = 18;
            // Bounds are inclusive at both edges, so a tab covers 19 pixel rows and the two rows
            // before the next tab belong to no tab.
            boolean isHovered = mouseX >= x + 4 && mouseX <= x + sidebarW - 4 && mouseY >= catY && mouseY <= catY + tabH;

            if (selected) {
                graphics.m_280509_(x + 4, catY, x + sidebarW - 4, catY + tabH, 0xFF0070D1);
                graphics.m_280637_(x + 4, catY, sidebarW - 8, tabH, 0xFF4FC3F7);
            } else if (isHovered) {
                graphics.m_280509_(x + 4, catY, x + sidebarW - 4, catY + tabH, 0x4425334D);
            }
            int textCol = selected ? 0xFFFFFFFF : (isHovered ? 0xFFE2E8F0 : 0xFF94A3B8);
            graphics.m_280614_(this.f_96547_, cat.getDisplayNameComponent(), x + 7, catY + 5, textCol, false);
            catY += tabH + 3;
        }

        // === Ранг игрока внизу сайдбара ===
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // XP comes from RankManager's client-side lookup for the local player's UUID; the
            // whole rank panel is skipped when there is no local player.
            int playerXp = com.zenvavex.combatzone.game.RankManager.getClientXp(mc.f_91074_.m_20148_());
            com.zenvavex.combatzone.game.RankManager.RankInfo rInfo = com.zenvavex.combatzone.game.RankManager.getRankInfo(playerXp);
            int footerH = 34;
            int footerY = y + h - footerH - 4;
            
            // Панель ранга
            graphics.m_280509_(x + 4, footerY, x + sidebarW - 4, footerY + footerH, 0xDD141C2E);
            graphics.m_280637_(x + 4, footerY, sidebarW - 8, footerH, 0x44FFFFFF);
            
            // Строка 1: Уровень + XP
            String row1 = rInfo.color + "Lv." + rInfo.level + " §8| §e" + playerXp + " XP";
            graphics.m_280056_(this.f_96547_, row1, x + 7, footerY + 3, 0xFFFFFFFF, false);
            
            // Строка 2: Имя ранга (обрезаем если длинное)
            int maxNameW = sidebarW - 14;
            String rName = I18n.m_118938_(rInfo.getNameKey());
            if (f_96547_.m_92895_(rName) > maxNameW) {
                // A name that is too wide is trimmed to 6 px less than the limit, leaving room for
                // the two appended dots.
                rName = f_96547_.m_92834_(rName, maxNameW - 6) + "..";
            }
            graphics.m_280056_(this.f_96547_, "§7" + rName, x + 7, footerY + 13, 0xFFCBD5E1, false);
            
            // Прогресс-бар до следующего
            int curLvlXp = rInfo.requiredXp;
            int nextLvlXp = com.zenvavex.combatzone.game.RankManager.getNextLevelXp(playerXp);
            // Share of the way from this rank's threshold to the next, clamped to 0..1, and a full
            // bar when the next threshold is not above the current one. Example: 150 XP between
            // thresholds 100 and 300 gives (150 - 100) / 200 = 0.25.
            float lvlPct = (nextLvlXp > curLvlXp) ? Math.min(1.0f, Math.max(0f, (float)(playerXp - curLvlXp) / (nextLvlXp - curLvlXp))) : 1f;
            int miniBarW = sidebarW - 14;
            graphics.m_280509_(x + 7, footerY + 25, x + 7 + miniBarW, footerY + 28, 0xFF0B101D);
            if (lvlPct > 0f) {
                graphics.m_280509_(x + 7, footerY + 25, x + 7 + (int)(miniBarW * lvlPct), footerY + 28, 0xFF0070D1);
            }
        }

        // 3. Область скролла (Список ачивок)
        int listX = x + sidebarW + 6;
        int listY = y + headerH + 6;
        int listW = w - sidebarW - 12;
        int listH = h - headerH - 12;

        List<com.zenvavex.combatzone.game.Achievement> catAchievements = new ArrayList<>();
        for (com.zenvavex.combatzone.game.Achievement a : com.zenvavex.combatzone.game.Achievement.values()) {
            if (a.getCategory() == selectedCategory) {
                catAchievements.add(a);
            }
        }

        // Рассчитываем высоту карточки и общую высоту списка с учетом скролла
        int entryH = 50;
        int entrySpacing = 5;
        int totalListHeight = catAchievements.size() * (entryH + entrySpacing);
        // Example: 6 cards take 6 * 55 = 330 px; with h = 240 the list area is 240 - 28 - 12 = 200
        // px, so maxScroll is 130.
        maxScroll = Math.max(0, totalListHeight - listH);
        // Clamped again here because a resize or new sync data can shrink maxScroll below the
        // stored offset.
        if (scrollAmount > maxScroll) scrollAmount = maxScroll;
        
        // Если скролл активен, отступаем место под ползунок
        int cardW = maxScroll > 0 ? listW - 6 : listW;

        // Clips drawing to the list rectangle so scrolled cards do not spill over the header; it
        // is paired with the disable call after the loop.
        graphics.m_280588_(listX, listY, listX + listW, listY + listH);

        // Cards are placed from the list top shifted up by the scroll offset, each one 55 px below
        // the previous.
        int currY = (int) (listY - scrollAmount);
        for (com.zenvavex.combatzone.game.Achievement a : catAchievements) {
            boolean unlocked = unlockedSet.contains(a.name());
            renderTrophyCard(graphics, a, listX, currY, cardW, entryH, unlocked);
            currY += entryH + entrySpacing;
        }

        graphics.m_280618_(); // Выключаем скиссор

        // Отрисовка скроллбара
        if (maxScroll > 0) {
            int sbTrackX = listX + listW - 3;
            graphics.m_280509_(sbTrackX, listY, sbTrackX + 2, listY + listH, 0x22FFFFFF);
            // Thumb height is in proportion to the visible share of the list, with a 16 px
            // minimum; with listH 200 and total 330 it is 40000 / 330 = 121 px.
            int thumbH = Math.max(16, (int)((float)listH * listH / totalListHeight));
            // Maps scrollAmount 0..maxScroll onto 0..listH - thumbH; at 65 of 130 with the thumb
            // above, that is 79 * 0.5, which truncates to 39 px down.
            int thumbY = listY + (int)((float)scrollAmount / maxScroll * (listH - thumbH));
            graphics.m_280509_(sbTrackX, thumbY, sbTrackX + 2, thumbY + thumbH, 0xFF0070D1);
        }

        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    private void renderTrophyCard(GuiGraphics graphics, com.zenvavex.combatzone.game.Achievement a, int cx, int cy, int cw, int ch, boolean unlocked) {
        // Рендеринг только видимых карточек
        if (cy + ch < 0 || cy > this.f_96544_) return;

        com.zenvavex.combatzone.game.Achievement.TrophyTier tier = a.getTier();
        int tierColor = tier.getColor();
        
        // Подложка (темная, если не открыто)
        int bg = unlocked ? 0xDD141D2E : 0xAA0C111C;
        graphics.m_280509_(cx, cy, cx + cw, cy + ch, bg);
        
        // Рамка
        graphics.m_280637_(cx, cy, cw, ch, unlocked ? tierColor : 0x33FFFFFF);
        
        // Яркий акцент слева от открытой трофейки
        graphics.m_280509_(cx, cy, cx + 3, cy + ch, unlocked ? tierColor : 0xFF334155);

        // Иконка
        int iconBox = 22;
        int iconX = cx + 8;
        int iconY = cy + 7;
        graphics.m_280509_(iconX, iconY, iconX + iconBox, iconY + iconBox, 0xEE1E293B);
        graphics.m_280637_(iconX, iconY, iconBox, iconBox, unlocked ? tierColor : 0xFF475569);

        ItemStack icon;
        // The icon depends only on tier; any tier other than the three named uses the default
        // item.
        switch (tier) {
            case LEGENDARY: icon = new ItemStack(Items.f_42686_); break;
            case GOLD: icon = new ItemStack(Items.f_42417_); break;
            case SILVER: icon = new ItemStack(Items.f_42416_); break;
            default: icon = new ItemStack(Items.f_151052_); break;
        }
        graphics.m_280203_(icon, iconX + 3, iconY + 3);

        // Надпись уровня редкости + Имя трофея
        String tierTag = "§b★ " + I18n.m_118938_(tier.getNameKey()).toUpperCase();
        graphics.m_280056_(this.f_96547_, tierTag, cx + 35, cy + 5, tierColor, false);
        
        String titleText = I18n.m_118938_(a.getTitleKey());
        String title = unlocked ? "§l" + titleText : "§7" + titleText;
        graphics.m_280056_(this.f_96547_, title, cx + 35, cy + 15, unlocked ? 0xFFFFFFFF : 0xFF94A3B8, false);

        // Награды справа
        String rewardText = "§a+" + a.getXpReward() + " XP §6+" + a.getCoinReward() + " 🪙";
        int rw = f_96547_.m_92895_(rewardText) + 6;
        graphics.m_280509_(cx + cw - rw - 6, cy + 5, cx + cw - 4, cy + 16, 0xAA0F172A);
        graphics.m_280056_(this.f_96547_, rewardText, cx + cw - rw - 3, cy + 6, 0xFFFFFFFF, false);

        int progress = progressMap.getOrDefault(a.name(), 0);
        int goal = a.getGoal();
        
        // Описательная строка и прогресс
        String progText = progress + " / " + goal;
        // Unlocked cards draw no progress text, so a fixed 70 px is reserved for them instead of
        // measuring it.
        int pw = unlocked ? 70 : f_96547_.m_92895_(progText);
        String desc = I18n.m_118938_(a.getDescriptionKey());
        int maxDescW = cw - 42 - pw - 8;
        // The description wraps to the width left of the progress text, never less than 50 px, and
        // only its first line is drawn, so longer text is cut off.
        List<FormattedCharSequence> descLines = f_96547_.m_92923_(Component.m_237113_(desc), Math.max(50, maxDescW));
        if (!descLines.isEmpty()) {
            graphics.m_280649_(this.f_96547_, descLines.get(0), cx + 35, cy + 26, 0xFF888888, false);
        }

        if (!unlocked) {
            // Мини-полоса прогресса, если трофей в процессе
            float pct = Math.min(1.0f, Math.max(0f, (float) progress / goal));
            int barX = cx + 35;
            int barY = cy + 38;
            int barW = cw - 42;
            graphics.m_280509_(barX, barY, barX + barW, barY + 5, 0xFF0F172A);
            if (pct > 0f) {
                graphics.m_280509_(barX, barY, barX + (int)(barW * pct), barY + 5, tierColor);
            }
            // рамка полоски
            graphics.m_280637_(barX, barY, barW, 5, 0x44FFFFFF);
            
            // Надпись 5/10 справа над ней
            graphics.m_280056_(this.f_96547_, progText, barX + barW - pw, cy + 26, 0xFFAAAAAA, false);
        } else {
            // Трофей получен! Гордый статус
            String unlText = I18n.m_118938_("combat_zone.ui.achievements.unlocked");
            int unlW = f_96547_.m_92895_(unlText);
            graphics.m_280056_(this.f_96547_, unlText, cx + cw - unlW - 8, cy + 34, 0xFF00FF7F, false);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each unit of delta moves 18 px, and a positive delta lowers the offset toward the top;
        // the result is then clamped to 0..maxScroll.
        this.scrollAmount -= delta * 18.0;
        if (this.scrollAmount < 0) this.scrollAmount = 0;
        if (this.scrollAmount > this.maxScroll) this.scrollAmount = this.maxScroll;
        // The scroll event is always consumed, wherever the mouse is.
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Same geometry as the render pass; size changes there must be copied here, or clicks will
        // land on the wrong tab.
        int w = Math.min(410, this.f_96543_ - 16);
        int h = Math.min(240, this.f_96544_ - 16);
        int x = (this.f_96543_ - w) / 2;
        int y = (this.f_96544_ - h) / 2;
        int headerH = 28;
        int sidebarW = 122;

        // Проверка клика по категориям
        if (mouseX >= x + 4 && mouseX <= x + sidebarW - 4) {
            int catY = y + headerH + 6;
            for (com.zenvavex.combatzone.game.Achievement.Category cat : com.zenvavex.combatzone.game.Achievement.Category.values()) {
                int tabH = 18;
                if (mouseY >= catY && mouseY <= catY + tabH) {
                    this.selectedCategory = cat;
                    // A new category starts at the top, since the old offset may exceed the new
                    // list's range.
                    this.scrollAmount = 0; // сброс скролла при смене вкладки
                    return true;
                }
                catY += tabH + 3;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Pressing the key bound to ACHIEVEMENT_KEY closes the screen and consumes the press;
        // other keys go on to the parent handler.
        if (ClientForgeEvents.ACHIEVEMENT_KEY.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
