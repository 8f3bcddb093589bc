/*
 * Places signs with chosen lines and clicks them as players to check the join, gui and leave
 * actions, the per-arena list of sign positions, and the status on the fourth line. sign() writes
 * the lines onto a new oak sign, and status() reads line index 3 as plain text. Posting
 * ServerStartedEvent by hand runs the start-time refresh, which rewrites status lines and drops
 * signs whose block is gone. Sol (an op), Tia (not an op) and arena quay_TDM are set up once for
 * the class.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.ArenaListPacket;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 21: combat zone signs (join, gui, leave) acted on when clicked, their status line refreshed on join and on start. */
class SignsTest {
    @BeforeAll
    static void arena() {
        Host.run("login Sol op", "login Tia", "Sol /cz create TDM quay 2 4");
    }

    /** A sign at (x, 64, 0) with these front lines. */
    private static SignBlockEntity sign(int x, String... lines) {
        Host.run("setblock " + x + " 64 0 oak_sign");
        SignBlockEntity sign = (SignBlockEntity) Host.HOST.overworld().m_7702_(new BlockPos(x, 64, 0));
        SignText text = sign.m_277142_();
        // Setting a line returns a new SignText rather than changing the old one, so the result is
        // assigned back each time.
        for (int i = 0; i < lines.length; i++) text = text.m_276913_(i, Component.m_237113_(lines[i]));
        sign.m_276956_(text, true);
        return sign;
    }

    private static String status(SignBlockEntity sign) {
        // Index 3 is the fourth line, where the arena status is written.
        return sign.m_277142_().m_277138_(3, false).getString();
    }

    @Test
    void joinGuiLeaveSignsAndStatusRefresh() {
        SignBlockEntity join = sign(10, "[CombatZone]", "Join TDM", "quay");
        // A click on a join sign both joins the arena and records the sign's position under
        // quay_TDM.
        Host.run("click Tia 10 64 0");
        assertEquals("quay_TDM", GameManager.getPlayerArena(Host.player("Tia").m_20148_()));
        assertEquals(List.of(new BlockPos(10, 64, 0)), CombatZoneMod.data.signPositions.get("quay_TDM"));
        // One of four places is taken, shown after the §8 colour code.
        assertEquals("§81/4", status(join));

        sign(11, "[combatzone]", "gui");
        Host.take("Sol");
        // Sol gets the arena list, while Tia, who is not an op, gets the blocked message.
        Host.run("click Sol 11 64 0", "click Tia 11 64 0");
        assertTrue(Host.packets("Sol", ArenaListPacket.class).get(0).arenas.stream().anyMatch(a -> a.id.equals("quay_TDM")));
        assertTrue(Host.messages("Tia").contains("combat_zone.gui_blocked"));

        sign(12, "[combatzone]", "leave");
        Host.run("click Tia 12 64 0");
        assertNull(GameManager.getPlayerArena(Host.player("Tia").m_20148_()));

        // The status line is overwritten with "old" so that a refresh is visible.
        join.m_276956_(join.m_277142_().m_276913_(3, Component.m_237113_("old")), true);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(Host.HOST.server));
        // Tia left, so the refreshed count is 0/4.
        assertEquals("§80/4", status(join), "refreshed on start");
    }

    @Test
    void unknownActionsPlainSignsAndRemovedSigns() {
        sign(20, "[combatzone]", "dance");
        // The marker is matched regardless of case; the sign at 21 has no marker and must do
        // nothing.
        sign(21, "hello", "join", "quay");
        Host.run("click Tia 20 64 0", "click Tia 21 64 0");
        assertEquals(List.of("combat_zone.sign.unknown_action[dance]"), Host.messages("Tia"));
        assertNull(GameManager.getPlayerArena(Host.player("Tia").m_20148_()), "a sign without the marker does nothing");

        // A lower-case mode on the second line still joins and tracks the sign.
        sign(22, "[combatzone]", "join tdm", "quay");
        Host.run("click Tia 22 64 0", "Tia /cz leave");
        assertTrue(CombatZoneMod.data.signPositions.get("quay_TDM").contains(new BlockPos(22, 64, 0)));
        // Removing the block and posting the start event makes the refresh drop the stored
        // position.
        Host.run("setblock 22 64 0 air");
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(Host.HOST.server));
        assertFalse(CombatZoneMod.data.signPositions.get("quay_TDM").contains(new BlockPos(22, 64, 0)), "a sign gone is untracked");
    }
}
