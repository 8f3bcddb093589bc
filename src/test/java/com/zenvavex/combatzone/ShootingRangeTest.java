/*
 * Builds shooting ranges with Host commands and checks the stored ShootingRangeData, the chest
 * menu and what happens to players inside a range. range() marks two corners and a chest, fills
 * the chest slot by slot, moves Ada outside and drops her output, then returns the stored entry.
 * Tests open the menu by clicking the chest, choose from ShootingRangeScreen with a mouse click,
 * and check inventories, drops, kill messages and effects. Ada is an op and Bob is not; both log
 * in once for the class.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.ShootingRangeScreen;
import com.zenvavex.combatzone.game.GameData;
import com.zenvavex.combatzone.network.OpenShootingRangeMenuPacket;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 10 and 19: shooting range setup commands, the range chest menu, loadouts and kills in a range. */
class ShootingRangeTest {
    @BeforeAll
    static void login() {
        Host.run("login Ada op", "login Bob");
    }

    /** Range nr from (base, 64, base) to (base+10, 70, base+10), its chest at (base+2, 65, base+4). */
    private static GameData.ShootingRangeData range(int nr, int base, String... items) {
        int c = base + 2;
        // Ada is moved to each corner before its pos command, and stands at (base+2, 64, base)
        // when registering the chest that was just placed.
        Host.run("tp Ada " + base + " 64 " + base, "Ada /cz shootingrange pos1 " + nr,
                "tp Ada " + (base + 10) + " 70 " + (base + 10), "Ada /cz shootingrange pos2 " + nr,
                "setblock " + c + " 65 " + (base + 4) + " chest", "tp Ada " + c + " 64 " + base, "Ada /cz shootingrange chest " + nr);
        // Item i goes into chest slot i, so the chest holds the items in the order given.
        for (int i = 0; i < items.length; i++) Host.run("fill " + c + " 65 " + (base + 4) + " " + i + " " + items[i]);
        // Ada ends outside the range, so tests can choose when she enters it.
        Host.run("tp Ada 0 64 -50");
        // Setup replies are dropped, so the tests see only the output of their own commands.
        Host.take("Ada");
        return CombatZoneMod.data.shootingRanges.get(nr);
    }

    /**
     * Walks every slot index of the player's inventory and needs each stack to pass the check;
     * used to assert that a loadout was wiped.
     */
    private static boolean empty(String name) {
        var inv = Host.player(name).m_150109_();
        return IntStream.range(0, inv.m_6643_()).allMatch(i -> inv.m_8020_(i).m_41619_());
    }

    @Test
    void setupCommandsStoreRangeChestAndExtras() {
        GameData.ShootingRangeData r = range(2, 100);
        assertEquals(new BlockPos(100, 64, 100), r.pos1);
        assertEquals(new BlockPos(110, 70, 110), r.pos2);
        assertEquals(new BlockPos(102, 65, 104), r.chestPos);

        // 16 arrows go into slot 5 and the bow is held. Saving stores the arrows as the bow's
        // extras, keyed by the bow's id.
        Host.run("give Ada 5 minecraft:arrow 16", "hold Ada minecraft:bow", "Ada /cz shootingrange saveinventory 2");
        assertTrue(Host.messages("Ada").get(0).startsWith("combat_zone.cmd.msg_260[1, "));
        assertEquals(List.of(GameData.stackToNbt(new ItemStack(Items.f_42412_, 16))), r.weaponExtras.get("minecraft:bow"));

        // Clearing removes the range entry entirely, not just its contents.
        Host.run("Ada /cz shootingrange clear 2");
        assertNull(CombatZoneMod.data.shootingRanges.get(2));
    }

    @Test
    void setupErrors() {
        // The inventory is cleared so that the first saveinventory runs with nothing held.
        Host.player("Ada").m_150109_().m_6211_();
        // The four Ada replies follow the four /cz commands in order: saveinventory with an empty
        // hand, clear and saveinventory on range 3 which does not exist, and chest at y 200 with
        // no chest there. Bob is not an op, so his pos1 creates nothing.
        Host.run("Ada /cz shootingrange saveinventory 3", "Ada /cz shootingrange clear 3", "hold Ada minecraft:bow",
                "Ada /cz shootingrange saveinventory 3", "tp Ada 0 200 0", "Ada /cz shootingrange chest 3", "Bob /cz shootingrange pos1 3");
        assertEquals(List.of("combat_zone.cmd.msg_258", "combat_zone.cmd.msg_253[3]", "combat_zone.cmd.msg_259[3]",
                "combat_zone.cmd.msg_256[3]"), Host.messages("Ada"));
        assertFalse(CombatZoneMod.data.shootingRanges.containsKey(3));
    }

    @Test
    void rangeChestMenuGivesChosenWeaponWithItsExtras() {
        range(4, 200, "minecraft:iron_sword");
        Host.player("Ada").m_150109_().m_6211_();
        // The held sword is saved with the bread as its extras, then Ada clicks the range chest at
        // (202, 65, 204).
        Host.run("hold Ada minecraft:iron_sword", "give Ada 5 minecraft:bread 3", "Ada /cz shootingrange saveinventory 4", "click Ada 202 65 204");
        OpenShootingRangeMenuPacket menu = Host.packets("Ada", OpenShootingRangeMenuPacket.class).get(0);
        assertEquals(4, menu.rangeId);
        // The menu lists the chest contents, one iron sword, with no count.
        assertEquals(List.of(GameData.stackToNbt(new ItemStack(Items.f_42383_))), menu.itemNbts);
        Minecraft mc = Minecraft.m_91087_();
        assertInstanceOf(ShootingRangeScreen.class, mc.f_91080_);

        Host.player("Ada").m_150109_().m_6211_();
        Host.run("mouse " + mc.f_91080_.f_96543_ / 2 + " " + mc.f_91080_.f_96544_ / 2); // the one icon sits in the middle
        assertNull(mc.f_91080_);
        // The chosen sword goes into slot 0, and the bread saved as its extra is handed out too.
        assertEquals(Items.f_42383_, Host.player("Ada").m_150109_().m_8020_(0).m_41720_());
        assertTrue(Host.player("Ada").m_150109_().m_36063_(new ItemStack(Items.f_42406_)), "extras handed with the weapon");

        Host.player("Ada").m_150109_().m_6211_();
        Host.run("click Ada 202 65 204", "fill 202 65 204 0 minecraft:iron_sword 0"); // the sword taken out while the menu is open
        Host.run("mouse " + mc.f_91080_.f_96543_ / 2 + " " + mc.f_91080_.f_96544_ / 2);
        // The menu still showed the sword, but the chest was emptied, so nothing is given.
        assertTrue(empty("Ada"), "only what is in the chest is handed out");
        Host.take("Ada");
        Host.run("click Ada 202 65 204"); // the chest emptied
        assertEquals(List.of("combat_zone.shooting_range.chest_empty[4]"), Host.messages("Ada"));
    }

    @Test
    void rangeHandsLoadoutsSwapsKillerWeaponAndWipesOnExit() {
        range(6, 300, "minecraft:iron_sword", "minecraft:bow");
        Host.player("Ada").m_150109_().m_6211_();
        // Both players are moved inside range 6, which spans 300 to 310, and one tick applies the
        // entry handling.
        Host.run("tp Ada 305 65 305", "tp Bob 306 65 306", "tick");
        ItemStack adaGun = Host.player("Ada").m_150109_().m_8020_(0);
        // Either of the two chest weapons may be handed out, so the check accepts both.
        assertTrue(adaGun.m_41720_() == Items.f_42383_ || adaGun.m_41720_() == Items.f_42411_, "a chest weapon on entry");
        // Bob carries this effect while inside the range; the last line shows Ada losing it once
        // she is outside.
        assertTrue(Host.player("Bob").m_21023_(MobEffects.f_19605_));

        Host.take("Ada");
        Host.run("kill Bob Ada");
        assertTrue(empty("Bob"), "victim's loadout wiped");
        assertTrue(Host.HOST.overworld().entities().stream().noneMatch(e -> e instanceof ItemEntity), "no drops in a range");
        assertTrue(Host.messages("Ada").contains("combat_zone.shooting_range.eliminated[Bob]"));
        // The killer's slot 0 now holds a different item from the one she entered with.
        assertFalse(Host.player("Ada").m_150109_().m_8020_(0).m_41720_() == adaGun.m_41720_(), "killer gets the other weapon");

        // Ada is outside and Bob inside when the kill is attempted, so Bob survives.
        Host.run("respawn Bob", "tp Ada 0 64 -50", "tp Bob 306 65 306", "tick", "kill Bob Ada");
        assertTrue(Host.player("Bob").m_6084_(), "no hit from outside the range");
        assertTrue(empty("Ada"), "leaving the range empties the inventory");
        assertFalse(Host.player("Ada").m_21023_(MobEffects.f_19605_));
    }
}
