/*
 * Checks the op-only /cz vd commands that set up a Village Defense map: spawn points, enemy and
 * boss registration from held spawn eggs, shop prices and categories from held items and chests,
 * the shop chest and ATMs. The first test runs a full setup as Ona and reads the stored values
 * back from CombatZoneMod.data and the saved combatzone_v2.json. The second sends bad input as Ron
 * and as the non-op Pat, and matches the exact replies in order. Positions come from where the
 * harness teleports the player before each command.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameData;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** Job 9: the Village Defense setup commands (op). */
class VillageDefenseSetupTest {
    @Test
    void vdCommandsStoreSpawnsEnemiesBossShopAndAtm() throws Exception {
        // Stores the villager spawn at 0 64 0 and the zombie and boss spawns at 4 64 0. The held
        // skeleton egg is registered from wave 3, the held stack gets price 7 and becomes the Food
        // icon, and a chest is placed under Ona's feet.
        Host.run("login Ona op", "tp Ona 0 64 0", "Ona /cz create village_defense vset 1 4", "Ona /cz vd villager vset",
                "tp Ona 4 64 0", "Ona /cz vd zombie vset", "Ona /cz vd boss spawnpoint vset", "hold Ona minecraft:skeleton_spawn_egg",
                "Ona /cz vd register vset 3", "Ona /cz vd boss register vset", "hold Ona minecraft:bread", "Ona /cz vd setprice 7",
                "Ona /cz vd categorie Food", "setblock 4 63 0 minecraft:chest");
        ((ChestBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(4, 63, 0))).m_6836_(2, new ItemStack(Items.f_42406_));
        // The stone at 4 65 2 is the block that shop vset and atm vset record, as checked through
        // looked below.
        Host.run("Ona /cz vd shop Food", "setblock 4 65 2 minecraft:stone", "Ona /cz vd shop vset", "Ona /cz vd atm vset");

        GameData.MapConfig mc = CombatZoneMod.data.maps.get("vset");
        BlockPos at = new BlockPos(4, 64, 0), looked = new BlockPos(4, 65, 2);
        assertEquals(List.of(new BlockPos(0, 64, 0)), mc.villagerSpawns);
        assertEquals(List.of(at), mc.zombieSpawns);
        assertEquals(at, mc.bossSpawn);
        assertTrue(mc.registeredEnemies.contains("minecraft:skeleton"));
        assertEquals(3, mc.registeredEnemyMinWave.get("minecraft:skeleton"));
        assertEquals(List.of("minecraft:skeleton"), mc.registeredBosses);
        // Prices and icons are keyed by the item's NBT string from stackToNbt.
        String bread = GameData.stackToNbt(new ItemStack(Items.f_42406_));
        assertEquals(7, CombatZoneMod.data.globalShopPrices.get(bread));
        GameData.VDShopCategory food = CombatZoneMod.data.vdShopCategories.get("Food");
        assertEquals(bread, food.iconStackNbt);
        assertEquals(Map.of(2, bread), food.slotItems, "the chest's items by slot");
        assertEquals(looked, mc.shopChest);
        assertEquals(List.of(looked), mc.atms);
        assertTrue(Files.readString(Host.CONFIG.resolve("combatzone_v2.json")).contains("minecraft:skeleton"), "saved");
        Host.run("Ona /cz vd atm-remove vset");
        assertTrue(mc.atms.isEmpty());

        // A zombie spawned beside Ona is what inspect reports, with its type and 20.0 first.
        Zombie z = EntityType.f_20501_.m_20615_(Host.HOST.overworld());
        z.m_6034_(4, 64, 3);
        Host.HOST.overworld().m_7967_(z);
        // Called only to drop earlier replies, so get(0) below is the inspect reply.
        Host.messages("Ona");
        Host.run("Ona /cz vd inspect");
        assertTrue(Host.messages("Ona").get(0).startsWith("combat_zone.cmd.msg_243[minecraft:zombie, 20.0,"));
    }

    @Test
    void vdCommandsRefuseNonOpsUnknownMapsAndWrongHeldItems() {
        // Pat is not op, so his villager command stores nothing.
        Host.run("login Ron op", "login Pat", "tp Ron 50 64 50", "tp Pat 50 64 50", "Ron /cz create village_defense vbad 1 4", "Pat /cz vd villager vbad");
        assertTrue(CombatZoneMod.data.maps.get("vbad").villagerSpawns.isEmpty(), "not for non-ops");
        // Clears Ron's earlier replies so the list below holds only the replies to the failing
        // commands.
        Host.messages("Ron");
        // The 11 /cz commands here each give one refusal, matched in order below, while the hold
        // and setblock commands add none; msg_240 comes both for an empty hand and for a held item
        // that is not a spawn egg.
        Host.run("hold Ron minecraft:air", "Ron /cz vd zombie nomap", "Ron /cz vd register vbad", "Ron /cz vd boss register vbad", "Ron /cz vd setprice 5",
                "Ron /cz vd categorie X", "Ron /cz vd atm vbad", "Ron /cz vd shop vbad", "Ron /cz vd inspect",
                "hold Ron minecraft:bread", "Ron /cz vd register vbad", "hold Ron minecraft:zombie_spawn_egg", "Ron /cz vd boss register nomap",
                "setblock 50 65 52 minecraft:stone", "Ron /cz vd atm-remove vbad");
        assertEquals(List.of("combat_zone.cmd.msg_204[nomap]", "combat_zone.cmd.msg_240", "combat_zone.cmd.msg_106", "combat_zone.cmd.msg_103",
                "combat_zone.cmd.msg_93", "combat_zone.cmd.msg_99", "combat_zone.cmd.msg_97", "combat_zone.cmd.msg_242",
                "combat_zone.cmd.msg_240", "combat_zone.cmd.msg_204[nomap]", "combat_zone.cmd.msg_101[vbad]"), Host.messages("Ron"));
        // The failed categorie command created no category X.
        assertTrue(!CombatZoneMod.data.vdShopCategories.containsKey("X"));
    }
}
