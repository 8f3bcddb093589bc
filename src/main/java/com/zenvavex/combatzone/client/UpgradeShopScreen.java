/*
 * Draws a shop of seven upgrades as item icons around the centre of the screen, four on an upper
 * row and three on a lower one, each with a level label and a hover tooltip giving its
 * description, level and price. The point total and all levels arrive once through the constructor
 * and are never changed here, so drawing and clicking both work from that snapshot. A click on an
 * icon repeats the level cap and affordability test, and if it passes, buy sends a purchase
 * request naming the arena and the upgrade type. The price formulas and icon positions are written
 * out twice, once for drawing and once for clicking, and the two copies have to stay equal.
 */
package com.zenvavex.combatzone.client;

import com.zenvavex.combatzone.network.BuyUpgradePacket;
import com.zenvavex.combatzone.network.PacketHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class UpgradeShopScreen extends Screen {
    private final String arenaName;
    private final int playerPoints;

    private final int damageLvl;
    private final int healthLvl;
    private final int armorLvl;
    private final int guardLvl;
    /**
     * Holds a purchase count rather than a tier, but it is passed to renderItemBtn as the level,
     * so the label reads Lvl n and the cap is 10 purchases.
     */
    private final int barricadesBought;
    private final int glowingLvl;
    private final int discountLvl;

    public UpgradeShopScreen(String arenaName, int playerPoints, int damageLvl, int healthLvl, int armorLvl, int guardLvl, int barricadesBought, int glowingLvl, int discountLvl) {
        super(Component.m_237115_("combat_zone.ui.upgrade_shop.title"));
        this.arenaName = arenaName;
        this.playerPoints = playerPoints;
        this.damageLvl = damageLvl;
        this.healthLvl = healthLvl;
        this.armorLvl = armorLvl;
        this.guardLvl = guardLvl;
        this.barricadesBought = barricadesBought;
        this.glowingLvl = glowingLvl;
        this.discountLvl = discountLvl;
    }

    public static void open(String arenaName, int playerPoints, int damageLvl, int healthLvl, int armorLvl, int guardLvl, int barricadesBought, int glowingLvl, int discountLvl) {
        Minecraft.m_91087_().m_91152_(new UpgradeShopScreen(arenaName, playerPoints, damageLvl, healthLvl, armorLvl, guardLvl, barricadesBought, glowingLvl, discountLvl));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
    }

    /**
     * Sends the arena name and a fixed type string such as DAMAGE to the server, then calls
     * m_7379_ on this screen; the click handler checks the cap and the price first, so a request
     * only goes out for an upgrade that looked buyable here.
     */
    private void buy(String type) {
        PacketHandler.INSTANCE.sendToServer(new BuyUpgradePacket(arenaName, type));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);

        // cx and cy are halves of the two inherited size fields, and every text line and icon
        // below is placed as an offset from that point.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;

        graphics.m_280653_(this.f_96547_, this.f_96539_, cx, cy - 80, 0xFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237110_("combat_zone.ui.shop.points", playerPoints), cx, cy - 65, 0xFFFFFF);

        // These two row heights are copied into the click handler; changing one without the other
        // moves the icons away from where clicks are detected.
        int row1Y = cy - 20;
        int row2Y = cy + 40;

        // 1. DAMAGE
        int costDamage = damageLvl == 0 ? 150 : (damageLvl == 1 ? 350 : 750);
        String titleDamage = "combat_zone.ui.upgrade.damage.title";
        List<Component> descDamage = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.damage.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_buyer"),
                Component.m_237115_("combat_zone.ui.upgrade.dur_full_match"),
                Component.m_237115_("combat_zone.ui.upgrade.damage.lvl1"),
                Component.m_237115_("combat_zone.ui.upgrade.damage.lvl2"),
                Component.m_237115_("combat_zone.ui.upgrade.damage.lvl3")
        );
        // Damage prices by tier: level 0 costs 150, level 1 costs 350 and level 2 costs 750; at
        // the cap of 3 the 750 is still computed, but the tooltip shows the max-level line
        // instead.
        renderItemBtn(graphics, Items.f_42383_, cx - 90, row1Y, titleDamage, descDamage, damageLvl, 3, costDamage, mouseX, mouseY);

        // 2. HEALTH
        int costHealth = 5 + (healthLvl * 3);
        String titleHealth = "combat_zone.ui.upgrade.health.title";
        List<Component> descHealth = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.health.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_buyer"),
                Component.m_237115_("combat_zone.ui.upgrade.dur_persists"),
                Component.m_237110_("combat_zone.ui.upgrade.health.prog", 1)
        );
        // Health is the only linear price and has a cap of 20: level 0 costs 5, level 4 costs 5 +
        // 12 = 17, and the last buyable level, 19, costs 62.
        renderItemBtn(graphics, Items.f_42436_, cx - 30, row1Y, titleHealth, descHealth, healthLvl, 20, costHealth, mouseX, mouseY);

        // 3. ARMOR
        int costArmor = armorLvl == 0 ? 20 : (armorLvl == 1 ? 25 : 35);
        String titleArmor = "combat_zone.ui.upgrade.armor.title";
        List<Component> descArmor = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.armor.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_villagers"),
                Component.m_237115_("combat_zone.ui.upgrade.dur_permanent"),
                Component.m_237115_("combat_zone.ui.upgrade.armor.lvl1"),
                Component.m_237115_("combat_zone.ui.upgrade.armor.lvl2"),
                Component.m_237115_("combat_zone.ui.upgrade.armor.lvl3")
        );
        // Armor costs 20, 25, then 35 for levels 0, 1 and 2; the four upper icons sit 60 pixels
        // apart, at cx-90, cx-30, cx+30 and cx+90.
        renderItemBtn(graphics, Items.f_42469_, cx + 30, row1Y, titleArmor, descArmor, armorLvl, 3, costArmor, mouseX, mouseY);

        // 4. GUARDS
        int costGuard = guardLvl == 0 ? 10 : (guardLvl == 1 ? 25 : 50);
        String titleGuard = "combat_zone.ui.upgrade.guard.title";
        List<Component> descGuard = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.guard.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_attackers"),
                Component.m_237115_("combat_zone.ui.upgrade.dur_until_death"),
                Component.m_237115_("combat_zone.ui.upgrade.guard.lvl1"),
                Component.m_237115_("combat_zone.ui.upgrade.guard.lvl2"),
                Component.m_237115_("combat_zone.ui.upgrade.guard.lvl3")
        );
        renderItemBtn(graphics, Items.f_42678_, cx + 90, row1Y, titleGuard, descGuard, guardLvl, 3, costGuard, mouseX, mouseY);

        // 5. BARRICADES
        int costBarricade = 25;
        String titleBarricade = "combat_zone.ui.upgrade.barricade.title";
        List<Component> descBarricade = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.barricade.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_buyer"),
                Component.m_237115_("combat_zone.ui.upgrade.barricade.dur"),
                Component.m_237115_("combat_zone.ui.upgrade.barricade.amount")
        );
        // Barricades keep a flat price of 25 per purchase; the lower row is also spaced 60 apart,
        // at cx-60, cx and cx+60.
        renderItemBtn(graphics, Items.f_42025_, cx - 60, row2Y, titleBarricade, descBarricade, barricadesBought, 10, costBarricade, mouseX, mouseY);

        // 6. GLOWING
        int costGlow = glowingLvl == 0 ? 10 : (glowingLvl == 1 ? 25 : 75);
        String titleGlow = "combat_zone.ui.upgrade.glow.title";
        List<Component> descGlow = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.glow.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_villagers"),
                Component.m_237115_("combat_zone.ui.upgrade.glow.lvl1"),
                Component.m_237115_("combat_zone.ui.upgrade.glow.lvl2"),
                Component.m_237115_("combat_zone.ui.upgrade.glow.lvl3")
        );
        renderItemBtn(graphics, Items.f_42054_, cx, row2Y, titleGlow, descGlow, glowingLvl, 3, costGlow, mouseX, mouseY);

        // 7. DISCOUNT
        int costDiscount = discountLvl == 0 ? 20 : (discountLvl == 1 ? 40 : 60);
        String titleDiscount = "combat_zone.ui.upgrade.discount.title";
        List<Component> descDiscount = Arrays.asList(
                Component.m_237115_("combat_zone.ui.upgrade.discount.desc1"),
                Component.m_237115_("combat_zone.ui.upgrade.affect_all_players"),
                Component.m_237115_("combat_zone.ui.upgrade.dur_permanent"),
                Component.m_237115_("combat_zone.ui.upgrade.discount.lvl1"),
                Component.m_237115_("combat_zone.ui.upgrade.discount.lvl2"),
                Component.m_237115_("combat_zone.ui.upgrade.discount.lvl3")
        );
        renderItemBtn(graphics, Items.f_42616_, cx + 60, row2Y, titleDiscount, descDiscount, discountLvl, 3, costDiscount, mouseX, mouseY);


        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Draws one upgrade centred on x, y: the item, then a highlight and tooltip only while
     * hovered, and always a level label under the icon. The caller supplies the price and the cap;
     * this method only compares them with the stored points.
     */
    private void renderItemBtn(GuiGraphics graphics, ItemLike item, int x, int y, String title, List<Component> descriptionLines, int currentLvl, int maxLvl, int cost, int mouseX, int mouseY) {
        // The item is drawn from its top-left corner, so shifting by 8 centres a 16-pixel icon on
        // x, y.
        graphics.m_280203_(new ItemStack(item), x - 8, y - 8);

        // Using isAt here keeps the highlighted area the same square that the click handler tests.
        boolean hovered = isAt(mouseX, mouseY, x, y);
        boolean canAfford = playerPoints >= cost;
        // Uses >= so that a level beyond the cap still reads as maxed instead of showing a price.
        boolean isMax = currentLvl >= maxLvl;

        if (hovered) {
            graphics.m_280509_(x - 12, y - 12, x + 12, y + 12, 0x50FFFFFF);

            List<Component> tip = new ArrayList<>();
            // Tooltip order: the title in bold yellow, the given description lines, an empty
            // spacer, then either the max-level line or the level, price and buy-or-not-enough
            // lines.
            tip.add(Component.m_237115_(title).m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD));

            tip.addAll(descriptionLines);

            tip.add(Component.m_237113_(""));
            if (isMax) {
                tip.add(Component.m_237115_("combat_zone.ui.upgrade.max_level"));
            } else {
                tip.add(Component.m_237110_("combat_zone.ui.upgrade.current_level", currentLvl, maxLvl));
                // The price line picks its key by affordability: with 40 points, a price of 35
                // gives cost_ok and a price of 50 gives cost_no.
                tip.add(Component.m_237110_(canAfford ? "combat_zone.ui.upgrade.cost_ok" : "combat_zone.ui.upgrade.cost_no", cost));
                if (canAfford) tip.add(Component.m_237115_("combat_zone.ui.upgrade.click_buy"));
                else tip.add(Component.m_237115_("combat_zone.ui.upgrade.not_enough"));
            }

            graphics.m_280677_(this.f_96547_, tip, Optional.empty(), mouseX, mouseY);
        }

        // Section-sign colour codes make MAX red and the level green; the label is drawn centred
        // 12 pixels below the icon centre.
        String label = isMax ? "§cMAX" : "§aLvl " + currentLvl;
        graphics.m_280137_(this.f_96547_, label, x, y + 12, 0xFFFFFF);
    }

    /**
     * The inclusive bounds make a 25 by 25 square around the centre; icons and rows are 60 apart,
     * so no two squares overlap and at most one branch of the click handler can match.
     */
    private boolean isAt(double mx, double my, int x, int y) {
        return mx >= x - 12 && mx <= x + 12 && my >= y - 12 && my <= y + 12;
    }

    /**
     * Tests the pointer against each icon in turn, and for the one hit, recomputes its price and
     * cap with the drawing code's formulas before calling buy. Whether or not anything is bought,
     * the result comes from the inherited handler.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int row1Y = cy - 20; // Match offsets from render
        int row2Y = cy + 40;

        // Hit detection must match render position (+/- 12 pixels)
        if(isAt(mouseX, mouseY, cx - 90, row1Y)) {
            // With damageLvl 1 and 400 points the cost is 350 and the request is sent; with 300
            // points nothing happens.
            int cost = damageLvl == 0 ? 150 : (damageLvl == 1 ? 350 : 750);
            if (damageLvl < 3 && playerPoints >= cost) buy("DAMAGE");
        }
        else if(isAt(mouseX, mouseY, cx - 30, row1Y)) {
            int cost = 5 + (healthLvl * 3);
            // The cap of 20 must match the maximum passed to renderItemBtn, or the tooltip and the
            // click would disagree about whether health can still be bought.
            if (healthLvl < 20 && playerPoints >= cost) buy("HEALTH");
        }
        else if(isAt(mouseX, mouseY, cx + 30, row1Y)) {
            int cost = armorLvl == 0 ? 20 : (armorLvl == 1 ? 25 : 35);
            if (armorLvl < 3 && playerPoints >= cost) buy("ARMOR");
        }
        else if(isAt(mouseX, mouseY, cx + 90, row1Y)) {
            int cost = guardLvl == 0 ? 10 : (guardLvl == 1 ? 25 : 50);
            if (guardLvl < 3 && playerPoints >= cost) buy("GUARDS");
        }
        else if(isAt(mouseX, mouseY, cx - 60, row2Y)) {
            int cost = 25;
            if (barricadesBought < 10 && playerPoints >= cost) buy("BARRICADES");
        }
        else if(isAt(mouseX, mouseY, cx, row2Y)) {
            int cost = glowingLvl == 0 ? 10 : (glowingLvl == 1 ? 25 : 75);
            if (glowingLvl < 3 && playerPoints >= cost) buy("GLOWING");
        }
        else if(isAt(mouseX, mouseY, cx + 60, row2Y)) { // Discount Upgrade
            int cost = discountLvl == 0 ? 20 : (discountLvl == 1 ? 40 : 60);
            if (discountLvl < 3 && playerPoints >= cost) buy("DISCOUNT");
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
