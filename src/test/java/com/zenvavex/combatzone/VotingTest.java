/*
 * Drives the vote lobby item end to end through the test host. One helper makes Ann open the vote
 * screen and click a category and an option, another sends a vote for another player, and a third
 * clicks window coordinates inside a category. Each test builds its own arena, runs the clock
 * until the match starts, checks the results and the players' state against the votes, and ends
 * with its players leaving.
 */
package com.zenvavex.combatzone;

import static com.zenvavex.combatzone.ArenaFlowTest.click;
import static org.junit.jupiter.api.Assertions.*;

import com.zenvavex.combatzone.client.VoteScreen;
import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.network.*;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.*;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.*;

/** Job 16: the vote lobby item opens the vote screen on the client; the choices made there set up the match. */
class VotingTest {
    @BeforeAll
    static void admin() {
        ArenaFlowTest.admin();
    }

    /** Ann right-clicks the vote item (hotbar slot 2), then picks a category and an option on the screen. */
    static void vote(String category, String option, boolean centre) {
        // Slot 2 holds the vote item, so it becomes the selected slot before 'use' right-clicks.
        Host.player("Ann").m_150109_().f_35977_ = 2;
        Host.run("use Ann");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof VoteScreen);
        click("combat_zone.vote.cat." + category, false);
        // The option is given as the label click looks for: a translation key, or plain text such
        // as "5" for the kill limit.
        click(option, centre);
    }

    /** Another player's client sends a vote (the one client of the host stands in for it while the packet goes out). */
    static void voteAs(String name, String category, int value) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer own = mc.f_91074_;
        // The vote goes out while the client's player is a LocalPlayer built from the named server
        // player. finally puts the previous player back even if sending throws, so later steps act
        // as Ann again.
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, Host.player(name).m_36316_());
        try {
            // value is the option's index within the category: the first test uses 2 for
            // juggernaut health and 0 for hardcore.
            PacketHandler.INSTANCE.sendToServer(new SubmitVotePacket(category, value));
        } finally {
            mc.f_91074_ = own;
        }
    }

    /** Ann opens the category and clicks at x y (960x540 window): the edges of the drawn cards, where the click areas once fell short. */
    static void voteAt(String category, String xy) {
        // The category key is passed as the option too, so the second click lands on the category
        // again and the option is picked only by the coordinates.
        vote(category, "combat_zone.vote.cat." + category, false);
        Host.run("mouse " + xy);
    }

    @Test
    void votedSettingsApplyToTheMatch() {
        ArenaFlowTest.arena("vote", "tdm", 100);
        Host.run("login Vic", "login Wes", "Vic /cz join vote_TDM", "Wes /cz join vote_TDM", "Ann /cz join vote_TDM");
        Host.take("Ann");
        // Ann's 40-point choice plus Vic's index 2 give juggernaut health two of three votes, as
        // the results and the maximum health of 40 below confirm.
        vote("health", "combat_zone.vote.hp_40.title", true);
        voteAs("Vic", "HEALTH", 2); // with Ann: two for juggernaut health
        voteAs("Wes", "HEALTH", 0); // one for hardcore
        // The other players' votes must not send Ann another menu: after her one open there is
        // still exactly one.
        assertEquals(1, Host.packets("Ann", OpenVoteMenuPacket.class).size());
        vote("physics", "combat_zone.vote.grav_low.title", false);
        voteAt("physics", "694 270"); // fall damage off
        voteAt("effects", "690 220"); // speed 2
        voteAt("effects", "530 290"); // glow on
        vote("kills", "5", false);
        voteAt("playtime", "380 210"); // 5 minutes
        assertTrue(Host.messages("Ann").containsAll(List.of("combat_zone.vote.msg.glowing[combat_zone.vote.val.on_green]",
                "combat_zone.vote.msg.kill_limit[5]", "combat_zone.vote.msg.match_time[5]")));

        Host.take("Vic");
        Host.run("tick 1010");
        assertTrue(Host.messages("Vic").containsAll(List.of("combat_zone.vote.results.goal_kills[5, 5]",
                "combat_zone.vote.results.health[combat_zone.vote.val.hp_juggernaut_plain]",
                "combat_zone.vote.results.effects[combat_zone.vote.val.speed_n_plain[2], combat_zone.vote.val.on_green]",
                "combat_zone.vote.results.physics[combat_zone.vote.val.grav_low_plain, combat_zone.vote.val.off_green]")));
        ServerPlayer vic = Host.player("Vic");
        assertEquals(40, vic.m_21233_());
        // Effect amplifiers count from 0, so the voted speed 2 appears as amplifier 1.
        assertEquals(1, vic.m_21124_(MobEffects.f_19596_).m_19564_(), "speed II");
        assertTrue(vic.m_21023_(MobEffects.f_19619_) && vic.m_21023_(MobEffects.f_19591_), "glowing, low gravity");
        // The event bus returns true when a listener cancels the event, so cancelling 4 points of
        // fall damage shows that fall damage is off.
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(vic, new DamageSource(DamageTypes.f_268671_, null, null), 4)), "no fall damage");
        Host.run("tick 20");
        // Twenty more ticks is one second, so the client's match time must lie just under 300
        // seconds, the voted five minutes.
        assertTrue(GameManager.getClientMatchTime() > 290 && GameManager.getClientMatchTime() < 300, "5 minute match");
        Host.run("Ann /cz leave", "Vic /cz leave", "Wes /cz leave");
    }

    @Test
    void villageDefenseVotesSetWavesDifficultyAndPowerups() {
        ArenaFlowTest.arena("vdv", "village_defense", 200);
        Host.run("Ann /cz join vdv_VILLAGE_DEFENSE");
        voteAt("max_waves", "461 210"); // 10
        voteAt("difficulty", "569 250"); // hard
        vote("powerups", "combat_zone.vote.pwr.all", false);
        click("combat_zone.vote.pwr.good", false); // both groups off, then only double points and poison on
        click("combat_zone.vote.pwr.bad", false);
        click("combat_zone.vote.pwr.custom", false);
        for (String item : List.of("double_points", "poison")) click("combat_zone.vote.pwr.item." + item, false);
        Host.run("mouse 300 364"); // close
        assertNull(Minecraft.m_91087_().f_91080_);
        Host.take("Ann");
        Host.run("tick 1010");
        List<String> m = Host.messages("Ann");
        assertTrue(m.containsAll(List.of("combat_zone.vote.results.goal_max_wave[10]",
                "combat_zone.vote.results.difficulty[combat_zone.vote.val.diff_hard_plain]",
                "combat_zone.vote.results.powerups[combat_zone.vote.val.enabled]")));
        // Disabled powerups are listed in one message by constant name. NUKE and POINT_CLEAR must
        // be in it and the two re-enabled ones must not; m::toString shows every message if this
        // fails.
        assertTrue(m.stream().anyMatch(s -> s.startsWith("combat_zone.vote.results.disabled_specific[") && s.contains("NUKE") && s.contains("POINT_CLEAR")
                && !s.contains("DOUBLE_POINTS") && !s.contains("POISON")), m::toString);
        Host.run("Ann /cz leave");
    }

    @Test
    void voteItemWorksOnlyInTheArenaLobby() {
        // Clears any screen left open, so the null check below reflects only what using the item
        // does.
        Minecraft.m_91087_().m_91152_(null);
        Host.run("hold Ann minecraft:ender_chest 1 {cz_lobby_item:\"voting\"}", "use Ann");
        assertNull(Minecraft.m_91087_().f_91080_, "no vote screen outside an arena");
        ArenaFlowTest.arena("late", "gungame", 300);
        Host.run("Ann /cz join late_GUNGAME");
        // The screen is left on the health category with no option chosen, so the test can see the
        // match start close it.
        vote("health", "combat_zone.vote.cat.health", false);
        Host.run("tick 1010");
        assertNull(Minecraft.m_91087_().f_91080_, "the match intro closes the vote screen");
        assertFalse(Host.player("Ann").m_150109_().m_8020_(2).m_41782_(), "vote item taken at the start");
        Host.run("Ann /cz leave");
    }
}
