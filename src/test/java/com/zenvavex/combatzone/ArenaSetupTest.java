/*
 * Tests the op setup commands by running them through Host, then reading CombatZoneMod.data
 * directly and checking the message keys each command sends. Positions come from where the op
 * stands when a command runs, so each tp before a command sets the stored value. The failure cases
 * check the exact sequence of keys that refused commands produce.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameData;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Job 4: arena and map setup commands (op). */
class ArenaSetupTest {
    /**
     * Reads the field on every call, so assertions made after a reload see whatever the field
     * holds at that point.
     */
    private static GameData data() { return CombatZoneMod.data; }

    @Test
    void createAndPlaceMap() throws Exception {
        // The arena is created with min 2 and max 6 players. pos2, spawnpoint and lobby all run at
        // 14 66 13, so all three store that point.
        Host.run("login Ada op", "Ada /combatzone create tdm dust 2 6",
                "tp Ada 10 64 10", "Ada /combatzone pos1 dust", "tp Ada 14 66 13", "Ada /combatzone pos2 dust",
                "Ada /combatzone spawnpoint dust", "Ada /combatzone cinematic dust add", "Ada /combatzone lobby dust tdm",
                "Ada /combatzone map thumbnail dust pic.png", "Ada /combatzone setmobpoints dust \"minecraft:zombie\" 5",
                "Ada /combatzone playtime dust_TDM 300", "Ada /combatzone soundtrack dust music.ogg",
                "Ada /combatzone reload"); // each command saves; the reload reads back what the last save wrote
        // Arena keys are the map name, an underscore and the mode in upper case.
        GameData.ArenaData tdm = data().arenas.get("dust_TDM");
        assertEquals("dust", tdm.mapName);
        assertEquals(6, tdm.maxPlayers);
        assertEquals(300, tdm.playTime);
        assertEquals(new BlockPos(14, 66, 13), tdm.lobby);
        GameData.MapConfig mc = data().maps.get("dust");
        assertEquals(new BlockPos(10, 64, 10), mc.pos1);
        assertEquals(new BlockPos(14, 66, 13), mc.pos2);
        assertEquals(List.of(new BlockPos(14, 66, 13)), mc.spawns);
        assertEquals(1, mc.cinematicWaypoints.size());
        assertEquals("pic.png", mc.thumbnail);
        assertEquals("music.ogg", mc.soundtrack);
        // Mob points map the entity id to its points. The confirmation key carries the id, the
        // points and the map.
        assertEquals(Map.of("minecraft:zombie", 5), mc.mobPoints);
        assertTrue(Host.messages("Ada").contains("combat_zone.cmd.msg_76[minecraft:zombie, 5, dust]"));
        Host.run("Ada /combatzone cinematic dust clear", "Ada /combatzone create dm dust 1 4");
        // cinematic clear empties the same MapConfig object read earlier. Creating DM on the map
        // copies the 300 play time.
        assertTrue(mc.cinematicWaypoints.isEmpty());
        assertEquals(300, data().arenas.get("dust_DM").playTime, "a new mode inherits the map's arena settings");
    }

    @Test
    void listsCategoriesLobbyZoneAndReveal() {
        // Adding a map to a category links both sides: the category's mapNames and the map's
        // poolCategory.
        Host.run("login Bea op", "Bea /combatzone create dm pit 2 4", "Bea /combatzone category create cat1",
                "Bea /combatzone category addmap cat1 pit");
        assertEquals(List.of("pit"), data().poolCategories.get("cat1").mapNames);
        assertEquals("cat1", data().maps.get("pit").poolCategory);
        Host.take("Bea");
        Host.run("Bea /combatzone list maps", "Bea /combatzone category list");
        List<String> msgs = Host.messages("Bea");
        // The map list line shows the arena key with its player range as "2-4".
        assertTrue(msgs.stream().anyMatch(m -> m.contains("pit_DM") && m.contains("2-4")), msgs::toString);
        assertTrue(msgs.stream().anyMatch(m -> m.contains("cat1") && m.contains("pit")), msgs::toString);
        // Removing the map unlinks both sides again.
        Host.run("Bea /combatzone category removemap cat1 pit");
        assertTrue(data().poolCategories.get("cat1").mapNames.isEmpty());
        assertEquals("", data().maps.get("pit").poolCategory);
        // lobbyzone pos1 and pos2 take the op's position. lobby with no arguments sets the global
        // lobby at 9 75 9.
        Host.run("Bea /combatzone category delete cat1", "tp Bea 3 70 4", "Bea /combatzone lobbyzone pos1",
                "tp Bea 9 75 9", "Bea /combatzone lobbyzone pos2", "Bea /combatzone map reveal true", "Bea /combatzone lobby");
        assertFalse(data().poolCategories.containsKey("cat1"));
        assertEquals(new BlockPos(3, 70, 4), data().lobbyZonePos1);
        assertEquals(new BlockPos(9, 75, 9), data().lobbyZonePos2);
        assertEquals(new BlockPos(9, 75, 9), data().globalLobby);
        assertTrue(data().revealMapNames);
        Host.run("Bea /combatzone lobbyzone clear");
        // Clearing resets pos1 to BlockPos.f_121853_, the same value a refused command leaves.
        assertEquals(BlockPos.f_121853_, data().lobbyZonePos1);
    }

    @Test
    void renameAndDelete() {
        // "arms-race" is accepted as a mode. rename moves the map key and updates the arenas'
        // mapName, so the TDM arena becomes neu_TDM.
        Host.run("login Cy op", "Cy /combatzone create tdm old 2 4", "Cy /cz create arms-race old 2 4",
                "Cy /combatzone rename old neu");
        assertFalse(data().maps.containsKey("old"));
        assertEquals("neu", data().arenas.get("neu_TDM").mapName);
        // Deleting one mode keeps the map's other arena.
        Host.run("Cy /combatzone delete map neu tdm");
        assertFalse(data().arenas.containsKey("neu_TDM"));
        assertEquals("ARMS_RACE", data().arenas.get("neu_ARMS_RACE").mode);
        PoolsKitsTest.standOnChest("Cy", 60, 60, "minecraft:bow");
        // The chest under Cy supplies items to the guns, killstreak and kit commands.
        Host.run("Cy /combatzone guns neu_ARMS_RACE", "Cy /combatzone killstreak uav 3", "Cy /combatzone kit neu k1");
        assertFalse(data().arenas.get("neu_ARMS_RACE").gunPool.isEmpty() || data().maps.get("neu").kits.isEmpty());
        // delete oldpools empties the gun pool but keeps the arena.
        Host.run("Cy /combatzone delete oldpools");
        assertTrue(data().arenas.get("neu_ARMS_RACE").gunPool.isEmpty());
        // delete fullmap removes the map together with all its arenas.
        Host.run("Cy /combatzone delete killstreak uav", "Cy /combatzone delete kit neu k1", "Cy /combatzone delete fullmap neu");
        assertFalse(data().killstreaks.containsKey("uav"));
        assertFalse(data().maps.containsKey("neu"));
        assertFalse(data().arenas.containsKey("neu_ARMS_RACE"));
        assertTrue(Host.messages("Cy").containsAll(List.of("combat_zone.cmd.msg_49[uav]", "combat_zone.cmd.msg_51[k1, neu]")));
    }

    @Test
    void armsRaceArenaFoundByTheModeItWasCreatedWith() {
        // The mode word "armsrace" given to lobby and delete finds the arena keyed ARMS_RACE.
        Host.run("login Flo op", "Flo /combatzone create armsrace arx 1 4", "tp Flo 30 64 31", "Flo /combatzone lobby arx armsrace");
        assertEquals(new BlockPos(30, 64, 31), data().arenas.get("arx_ARMS_RACE").lobby);
        Host.run("Flo /combatzone delete map arx armsrace");
        assertFalse(data().arenas.containsKey("arx_ARMS_RACE"));
        List<String> msgs = Host.messages("Flo");
        assertTrue(msgs.containsAll(List.of("combat_zone.cmd.msg_73[arx, ARMS_RACE]", "combat_zone.cmd.msg_45[arx_ARMS_RACE]")), msgs::toString);
    }

    @Test
    void refusedWithoutPermissionOrForUnknownNames() {
        // Dan is not an op, so both commands change nothing and send no combat_zone key.
        Host.run("login Dan", "login Eve op", "Dan /combatzone create tdm hack 1 2", "Dan /combatzone lobbyzone pos1");
        assertFalse(data().arenas.containsKey("hack_TDM"));
        assertEquals(BlockPos.f_121853_, data().lobbyZonePos1);
        assertFalse(Host.messages("Dan").stream().anyMatch(m -> m.startsWith("combat_zone.")));
        Host.run("Eve /combatzone pos1 nomap", "Eve /combatzone playtime nomap_TDM 100", "Eve /combatzone delete map nomap tdm",
                "Eve /combatzone lobby nomap tdm", "Eve /combatzone category addmap nocat nomap",
                "Eve /combatzone category create dup", "Eve /combatzone category create dup", "Eve /combatzone delete fullmap nomap");
        // Each of the eight commands adds exactly one key, in order. The first "create dup"
        // succeeds with msg_36[dup], and the repeat gets msg_35.
        assertEquals(List.of("combat_zone.cmd.msg_204[nomap]", "combat_zone.cmd.msg_112", "combat_zone.cmd.msg_46",
                "combat_zone.cmd.msg_74", "combat_zone.cmd.msg_37", "combat_zone.cmd.msg_36[dup]", "combat_zone.cmd.msg_35",
                "combat_zone.cmd.msg_47"), Host.messages("Eve"));
        assertFalse(data().maps.containsKey("nomap"));
    }
}
