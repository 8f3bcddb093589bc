/*
 * Drives the mod with Host command scripts and checks the state the commands leave in
 * CombatZoneMod.data. Each scenario logs in an op and creates arenas, maps or categories. It then
 * puts a chest under the player with standOnChest and runs /cz commands that copy the chest
 * contents into pools, kits, killstreaks or arms race lists. Stored items are SNBT strings, so
 * item() turns each one back into an item id before comparing. Later steps check clearing,
 * survival across a reload, per-mode kill limits, and the replies sent when a chest, a name or op
 * rights are missing.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameData;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Job 5: pools, kits and killstreaks read from a chest under the player; gkits, saved inventories, limits. */
class PoolsKitsTest {
    /** Puts the player on a chest (one block below) holding the given items. */
    static void standOnChest(String name, int x, int z, String... items) {
        // The player stands at y 64 and the chest goes at y 63, directly beneath them, which is
        // where the pool commands read from.
        Host.run("tp " + name + " " + x + " 64 " + z, "setblock " + x + " 63 " + z + " minecraft:chest");
        ChestBlockEntity c = (ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(x, 63, z));
        c.m_6211_();
        // Items land in slots 0, 3, 6 and so on, with empty slots between them; the expected pool
        // of exactly two items in chest order shows the commands skip empty slots and read in slot
        // order. With no items the loop does nothing and the chest stays empty.
        for (int i = 0; i < items.length; i++) c.m_6836_(i * 3, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(items[i]))));
    }

    /**
     * Read fresh on every call rather than cached, so asserts made after a reload see the current
     * data object.
     */
    static GameData data() { return CombatZoneMod.data; }

    /**
     * The asserts compare the result with strings such as minecraft:bow, so this relies on the
     * item's text form being its namespaced id.
     */
    static String item(String snbt) { return GameData.nbtToStack(snbt).m_41720_().toString(); }

    @Test
    void chestFillsPoolsKitAndKillstreak() {
        // Creating mode tdm on map pk gives the arena id pk_TDM used below, which is the map name
        // plus the upper-cased mode.
        Host.run("login Ann op", "Ann /cz create tdm pk 1 4", "Ann /cz category create cat5");
        standOnChest("Ann", 100, 100, "minecraft:diamond_sword", "minecraft:iron_helmet");
        // One chest feeds all seven commands, so every pool checked below equals gunPool. The
        // numeric form of killstreak sets minKills to 3.
        Host.run("Ann /cz guns pk_TDM", "Ann /cz armor pk_TDM", "Ann /cz items pk_TDM", "Ann /cz gungamearmor pk_TDM",
                "Ann /cz guns cat5", "Ann /cz kit pk sniper", "Ann /cz killstreak uav 3");
        GameData.ArenaData ad = data().arenas.get("pk_TDM");
        assertEquals(List.of("minecraft:diamond_sword", "minecraft:iron_helmet"), ad.gunPool.stream().map(PoolsKitsTest::item).toList());
        assertEquals(ad.gunPool, ad.armorPool);
        assertEquals(ad.gunPool, ad.itemPool);
        assertEquals(ad.gunPool, ad.gunGameArmor);
        assertEquals(ad.gunPool, data().poolCategories.get("cat5").gunPool);
        // Kits are stored on the map pk, not on the arena pk_TDM.
        assertEquals(ad.gunPool, data().maps.get("pk").kits.get("sniper"));
        assertEquals(3, data().killstreaks.get("uav").minKills);
        assertEquals(2, data().killstreaks.get("uav").items.size());
        assertTrue(Host.messages("Ann").contains("combat_zone.cmd.msg_130[2, pk_TDM]"));
        // the name-only form replaces the items of the existing killstreak; clear empties a pool
        standOnChest("Ann", 100, 100, "minecraft:bow");
        // Reload reads the data back from storage, so the armor pool still holding 2 items shows
        // it was saved. The cleared gun pool stays empty.
        Host.run("Ann /cz killstreak uav", "Ann /cz guns clear pk_TDM", "Ann /cz reload");
        assertEquals(List.of("minecraft:bow"), data().killstreaks.get("uav").items.stream().map(PoolsKitsTest::item).toList());
        // minKills keeps its earlier 3 because the name-only form changes only the items.
        assertEquals(3, data().killstreaks.get("uav").minKills);
        assertTrue(data().arenas.get("pk_TDM").gunPool.isEmpty());
        assertEquals(2, data().arenas.get("pk_TDM").armorPool.size(), "saved and reloaded");
    }

    @Test
    void gkitSaveInventoryAndModeLimits() {
        // The same held sword is added to melee twice, with required kills 2 and then 0, so the
        // category ends with two items. tmp is created and then deleted. saveinventory without a
        // map stores under GLOBAL:TDM, and with a map under dust:DM.
        Host.run("login Ben op", "Ben /cz gkit create rush", "hold Ben minecraft:shield", "Ben /cz gkit set_icon rush",
                "hold Ben minecraft:stone_sword", "Ben /cz gkit add_item rush melee 2", "Ben /cz gkit add_item rush melee 0",
                "Ben /cz gkit create tmp", "Ben /cz gkit delete tmp",
                "Ben /cz saveinventory tdm", "Ben /cz saveinventory dust dm",
                "Ben /cz tdm 25", "Ben /cz dm 15", "Ben /cz gungame 20");
        GameData.GlobalKit kit = data().globalKits.get("rush");
        assertEquals("minecraft:shield", item(kit.iconStackNbt));
        List<GameData.KitItem> melee = kit.categories.get("melee").items;
        assertEquals(2, melee.size());
        assertEquals("minecraft:stone_sword", item(melee.get(0).itemNbt));
        assertEquals(2, melee.get(0).requiredKills);
        assertFalse(data().globalKits.containsKey("tmp"));
        // the held sword and the admin wiki an op gets at login
        assertEquals(List.of("minecraft:stone_sword", "combat_zone:admin_wiki"), data().mapModeInventories.get("GLOBAL:TDM").stream().map(PoolsKitsTest::item).toList());
        assertEquals(2, data().mapModeInventories.get("dust:DM").size());
        assertEquals(25, data().modeKillLimits.get("TDM"));
        assertEquals(15, data().modeKillLimits.get("DM"));
        assertEquals(20, data().modeKillLimits.get("GUNGAME"));
        // Taking Ben's received output first leaves only the replies to list and clear for the
        // assert on messages.
        Host.take("Ben");
        Host.run("Ben /cz gkit list", "Ben /cz gkit clear rush melee");
        // One category, melee, holding the two items added above.
        assertTrue(Host.messages("Ben").contains("§e• rush §7- 1 categories (melee), 2 items"));
        // The kit reference fetched earlier is the live object, so the clear shows through it
        // without a new lookup.
        assertTrue(kit.categories.get("melee").items.isEmpty());
    }

    @Test
    void armsRaceWeaponsArmorInfoAndLimit() {
        // Mode armsrace on map ar produces the arena id ar_ARMS_RACE.
        Host.run("login Cyd op", "Cyd /cz create armsrace ar 1 4");
        standOnChest("Cyd", 200, 200, "minecraft:stone_sword", "minecraft:bow");
        // Without an arena name, weapons adds one global pool (a list of lists) holding both
        // items, and armor fills the flat global armor list.
        Host.run("Cyd /cz armsrace weapons", "Cyd /cz armsrace armor");
        standOnChest("Cyd", 200, 200, "minecraft:diamond_sword");
        // Adding to arena ar gives it a second pool at index 1 holding only the diamond sword.
        // limit 30 sets the ARMS_RACE kill limit.
        Host.run("Cyd /cz armsrace weapons add ar", "Cyd /cz armsrace limit 30");
        GameData.ArenaData ad = data().arenas.get("ar_ARMS_RACE");
        assertEquals(1, data().globalArmsRaceWeaponPools.size());
        assertEquals(2, data().globalArmsRaceWeaponPools.get(0).size());
        assertEquals(2, ad.armsRaceWeaponPools.size());
        assertEquals(List.of("minecraft:diamond_sword"), ad.armsRaceWeaponPools.get(1).stream().map(PoolsKitsTest::item).toList());
        assertEquals(2, data().globalArmsRaceArmor.size());
        assertEquals(ad.armsRaceArmor, data().globalArmsRaceArmor);
        assertEquals(30, data().modeKillLimits.get("ARMS_RACE"));
        // Output is cleared first so that info.get(0) is the header line of the info reply.
        Host.take("Cyd");
        Host.run("Cyd /cz armsrace info ar");
        List<String> info = Host.messages("Cyd");
        assertEquals("combat_zone.cmd.msg_231[Arena ar_ARMS_RACE]", info.get(0));
        assertTrue(info.contains("combat_zone.cmd.msg_236[2]"), info::toString);
        // clear without a name empties both the global lists and this arena's lists.
        Host.run("Cyd /cz armsrace weapons clear", "Cyd /cz armsrace armor clear");
        assertTrue(ad.armsRaceWeaponPools.isEmpty() && data().globalArmsRaceWeaponPools.isEmpty());
        assertTrue(ad.armsRaceArmor.isEmpty() && data().globalArmsRaceArmor.isEmpty());
    }

    @Test
    void armsRaceArmorClearByNameClearsOnlyThatArenaOrCategory() {
        Host.run("login Fay op", "Fay /cz create armsrace arm1 1 4", "Fay /cz create armsrace arm2 1 4", "Fay /cz category create armcat");
        standOnChest("Fay", 220, 220, "minecraft:iron_helmet");
        // Naming the category here still leaves both arenas and the global list holding armor, as
        // the first check below shows. Each of the later clears must empty only the target it
        // names.
        Host.run("Fay /cz armsrace armor armcat");
        Host.take("Fay");
        Host.run("Fay /cz armsrace armor clear arm1");
        assertTrue(data().arenas.get("arm1_ARMS_RACE").armsRaceArmor.isEmpty());
        assertFalse(data().arenas.get("arm2_ARMS_RACE").armsRaceArmor.isEmpty() || data().globalArmsRaceArmor.isEmpty()
                || data().poolCategories.get("armcat").armsRaceArmor.isEmpty(), "the other arena, the global armor and the category stay");
        // An unknown name changes nothing and only gets its own reply. The three replies must
        // arrive in this order.
        Host.run("Fay /cz armsrace armor clear armcat", "Fay /cz armsrace armor clear nosuch");
        assertTrue(data().poolCategories.get("armcat").armsRaceArmor.isEmpty());
        assertFalse(data().arenas.get("arm2_ARMS_RACE").armsRaceArmor.isEmpty() || data().globalArmsRaceArmor.isEmpty());
        assertEquals(List.of("combat_zone.cmd.armsrace.armor_cleared_arena[arm1_ARMS_RACE]", "combat_zone.cmd.armsrace.armor_cleared_category[armcat]",
                "combat_zone.cmd.armsrace.armor_not_found[nosuch]"), Host.messages("Fay"));
    }

    @Test
    void refusesWithoutChestUnknownNamesAndPermission() {
        // Dee is an op and Eve is not. Each is moved to a spot with no chest below, so the first
        // commands find none.
        Host.run("login Dee op", "login Eve", "Dee /cz create dm er 1 4", "tp Dee 300 64 300", "tp Eve 400 64 400");
        Host.take("Dee");
        // Each command answers the missing chest with its own message key, and nothing is stored.
        Host.run("Dee /cz guns er_DM", "Dee /cz kit er k1", "Dee /cz armsrace weapons");
        assertEquals(List.of("combat_zone.cmd.msg_127", "combat_zone.cmd.msg_118", "combat_zone.cmd.msg_205"), Host.messages("Dee"));
        assertTrue(data().arenas.get("er_DM").gunPool.isEmpty());
        assertTrue(data().maps.get("er").kits.isEmpty());
        // With no items the chest is empty, which gets a reply different from no chest at all.
        standOnChest("Dee", 300, 300);
        Host.run("Dee /cz guns er_DM");
        assertEquals(List.of("combat_zone.cmd.msg_128"), Host.messages("Dee"), "empty chest");
        standOnChest("Dee", 300, 300, "minecraft:bow");
        // Each command fails for its own reason: unknown map, the name-only killstreak form on a
        // name that does not exist, add_item to a kit that does not exist, and an unknown arena.
        // The second create of g1 gets a different reply from the first.
        Host.run("Dee /cz kit nomap k1", "Dee /cz killstreak nope", "Dee /cz gkit add_item nokit cat 0",
                "Dee /cz gkit create g1", "Dee /cz gkit create g1", "Dee /cz armsrace weapons add nosuch");
        assertEquals(List.of("combat_zone.cmd.msg_116", "combat_zone.cmd.msg_79", "combat_zone.cmd.msg_170",
                "combat_zone.cmd.msg_166[g1]", "combat_zone.cmd.msg_165", "combat_zone.cmd.msg_218[nosuch]"), Host.messages("Dee"));
        assertFalse(data().killstreaks.containsKey("nope"));
        standOnChest("Eve", 400, 400, "minecraft:bow");
        Host.run("Eve /cz guns er_DM", "Eve /cz tdm 99");
        // Eve is not an op, so neither /cz command is accepted and both give the unknown-argument
        // error. The gun pool and kill limit stay as they were.
        assertEquals(List.of("command.unknown.argument", "command.unknown.argument"), Host.messages("Eve"));
        assertTrue(data().arenas.get("er_DM").gunPool.isEmpty());
        // Only the value 99 is ruled out, so the check holds whatever earlier tests set the TDM
        // limit to.
        assertFalse(Integer.valueOf(99).equals(data().modeKillLimits.get("TDM")));
    }
}
