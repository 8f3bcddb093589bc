/*
 * Drives parties from both sides. Lea, the local client player, clicks the real PartyScreen or
 * sends PartyActionPacket directly, while scripted players answer with /party, /cz party or /cs
 * party. The tests cover the lifecycle, the refusal each rule gives, and how a member who was
 * offline rejoins. Invites only reach players inside the lobby zone set up before all tests, so
 * players sent to 90 0 90 are out of range. Each test logs its players out at the end to keep them
 * off the next test's invite list.
 */
package com.zenvavex.combatzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvavex.combatzone.client.PartyScreen;
import com.zenvavex.combatzone.network.OpenPartyMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.PartyActionPacket;
import com.zenvavex.combatzone.party.Party;
import com.zenvavex.combatzone.party.PartyManager;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 13 and 25: parties through the party screen (PartyActionPacket as the client sends it) and the commands. */
class PartyTest {
    @BeforeAll
    static void lobbyZone() {
        // Lea is the local client player; the lobby zone spans (-20,-5,-20)..(20,20,20) around the spawn.
        Host.run("login Lea op", "tp Lea -20 -5 -20", "Lea /cz lobbyzone pos1", "tp Lea 20 20 20", "Lea /cz lobbyzone pos2", "tp Lea 0 0 0");
    }

    private static UUID id(String name) {
        return Host.player(name).m_20148_();
    }

    private static Party party(String name) {
        return PartyManager.getPlayerParty(id(name));
    }

    /** Left-clicks the party screen at an offset from its panel's top-left corner, as the mouse would. */
    private static void click(int dx, int dy) {
        Screen s = Minecraft.m_91087_().f_91080_;
        assertInstanceOf(PartyScreen.class, s);
        // The panel is 380 by 240 and centred, so its left edge is (width - 380) / 2. On an
        // 800-wide screen that is 210, and dx 100 clicks at x 310. The last argument 0 is the
        // button passed to the click.
        s.m_6375_((s.f_96543_ - 380) / 2 + dx, (s.f_96544_ - 240) / 2 + dy, 0);
    }

    /** The local client sends a party action, as the party screen does. */
    private static void send(PartyActionPacket.Action action, String target) {
        // Both the target's UUID and its name are sent, so the target must be an online player for
        // id to find it.
        PacketHandler.INSTANCE.sendToServer(new PartyActionPacket(action, id(target), target));
    }

    private static void clickActionButton() { click(100, 219); }
    /**
     * Rows are 27 pixels apart starting at y 74, so card 2 is at y 128. Invite cards sit at x 280,
     * and the promote (157) and kick (177) buttons sit in the member rows at the same heights.
     */
    private static void clickInviteCard(int i) { click(280, 74 + 27 * i); }
    private static void clickPromote(int member) { click(157, 74 + 27 * member); }
    private static void clickKick(int member) { click(177, 74 + 27 * member); }

    @Test
    void partyLifecycle() {
        Host.run("login Max", "login Ned", "login Oli", "login Ray", "tp Ray 90 0 90", "Lea /party");
        OpenPartyMenuPacket menu = Host.packets("Lea", OpenPartyMenuPacket.class).get(0);
        assertTrue(menu.forceOpen);
        assertFalse(menu.inParty);
        // Lea herself, and Ray outside the lobby zone, are left out of the invitable list.
        assertEquals(List.of("Max", "Ned", "Oli"), menu.inviteables.stream().map(i -> i.name).toList(), "Ray is outside the lobby zone");

        clickActionButton(); // create
        assertTrue(PartyManager.isLeader(id("Lea")));
        assertTrue(Host.messages("Lea").contains("combat_zone.party.msg.created"));
        clickInviteCard(0);
        clickInviteCard(1);
        clickInviteCard(2);
        // The invite reaches Ned as one message that joins the invitation, its accept button and
        // the click hint.
        assertEquals(List.of("combat_zone.party.msg.invited_you[Lea]combat_zone.party.msg.accept_btncombat_zone.party.msg.click_to_join"), Host.messages("Ned"));
        // All three command roots reach party accept. Oli's lowercase lea shows that the leader's
        // name is matched without regard to case.
        Host.run("Max /party accept Lea", "Ned /cz party accept Lea", "Oli /cs party accept lea");
        // Members are listed leader first, then in the order they accepted.
        assertEquals(List.of(id("Lea"), id("Max"), id("Ned"), id("Oli")), List.copyOf(party("Lea").getMemberUuids()));
        assertTrue(Host.messages("Lea").contains("combat_zone.party.msg.joined[Oli]"));

        // Row 3 holds Oli, since row 0 is Lea and rows 1 and 2 are Max and Ned.
        clickKick(3); // Oli
        assertFalse(PartyManager.isInParty(id("Oli")));
        assertTrue(Host.messages("Oli").contains("combat_zone.party.msg.you_were_kicked[Lea]"));
        Host.run("logout Oli", "login Oli");
        assertFalse(PartyManager.isInParty(id("Oli")), "a kicked member is not put back at login");
        Host.run("Ned /party leave");
        assertFalse(PartyManager.isInParty(id("Ned")));
        assertTrue(Host.messages("Lea").contains("combat_zone.party.msg.player_left[Ned]"));

        Host.run("logout Max");
        // With Ned gone and Oli kicked, Max was the only other member, and an offline member is
        // not counted. The size therefore drops to 1, yet Max is restored at login.
        assertEquals(1, party("Lea").size());
        Host.run("login Max");
        assertTrue(Host.messages("Max").contains("combat_zone.party.msg.you_reconnected[Lea]"));
        assertTrue(party("Lea").isMember(id("Max")));

        clickPromote(1); // Max
        assertTrue(PartyManager.isLeader(id("Max")));
        assertTrue(Host.messages("Lea").contains("combat_zone.party.msg.promoted[Max]"));
        assertTrue(Minecraft.m_91087_().renderScreen().drawnText.contains("combat_zone.ui.party.leader_other[Max]"), "the open screen is refreshed");
        Host.run("Max /party disband");
        assertFalse(PartyManager.isInParty(id("Lea")));
        assertFalse(PartyManager.isInParty(id("Max")));
        assertTrue(Host.messages("Lea").contains("combat_zone.party.msg.disbanded"));
    }

    @Test
    void partyRules() {
        Host.run("login Sam", "login Tom", "login Uma", "tp Uma 90 0 90", "Sam /party leave", "Sam /party disband", "Sam /party accept Nobody");
        assertEquals(List.of("combat_zone.party.msg.not_in_party", "combat_zone.party.msg.only_leader_disband", "combat_zone.party.msg.party_not_found"),
                Host.messages("Sam"));

        Host.run("Lea /party");
        clickActionButton(); // create (the local player's party)
        // The click already made Lea's party, so this CREATE must be refused as already in a
        // party. The Uma invite is refused as out of range, the repeated Tom invite is refused
        // while the first is active, and kicking oneself is refused.
        send(PartyActionPacket.Action.CREATE, "Lea");
        send(PartyActionPacket.Action.INVITE, "Uma");
        send(PartyActionPacket.Action.INVITE, "Tom");
        send(PartyActionPacket.Action.INVITE, "Tom");
        send(PartyActionPacket.Action.KICK, "Lea");
        List<String> lea = Host.messages("Lea");
        assertTrue(lea.containsAll(List.of("combat_zone.party.msg.already_in_party", "combat_zone.party.msg.only_lobby_or_range",
                "combat_zone.party.msg.cannot_kick_self")), lea::toString);
        // The first number may be 59 or 60, depending on the time that passed between the two
        // invites.
        assertTrue(lea.stream().anyMatch(m -> m.matches("combat_zone\\.party\\.msg\\.invite_active\\[(59|60), Tom]")), lea::toString);

        Host.run("Sam /party accept Lea", "Tom /party accept Lea", "Tom /party disband");
        assertEquals(List.of("combat_zone.party.msg.no_active_invite"), Host.messages("Sam"));
        assertTrue(Host.messages("Tom").contains("combat_zone.party.msg.only_leader_disband"));
        assertTrue(party("Lea").isMember(id("Tom")));
        send(PartyActionPacket.Action.INVITE, "Sam");
        // Once Lea leaves, Tom holds the party, and Sam's relog must put Sam back into it under
        // Tom.
        Host.run("Sam /party accept Lea", "Lea /party leave", "logout Sam", "login Sam");
        assertTrue(party("Tom").isMember(id("Sam")), "a member rejoins the party of the leader who took over");
        Host.run("Tom /party disband");
        assertFalse(PartyManager.isInParty(id("Tom")));
        Host.run("logout Sam", "logout Tom", "logout Uma"); // off the other test's invite list
    }

    @Test
    void offlineMemberFollowsPromotionButNotANewParty() {
        Host.run("login Vic", "login Wes");
        send(PartyActionPacket.Action.CREATE, "Lea");
        send(PartyActionPacket.Action.INVITE, "Vic");
        send(PartyActionPacket.Action.INVITE, "Wes");
        Host.run("Vic /party accept Lea", "Wes /party accept Lea", "logout Vic");
        send(PartyActionPacket.Action.PROMOTE, "Wes");
        Host.run("login Vic");
        assertTrue(party("Wes").isMember(id("Vic")), "a member offline during the promotion rejoins under the new leader");
        Host.run("Wes /party disband");
        // Vic accepts this second party and logs out, and then Lea disbands it. The party Lea
        // creates next must not pick Vic up at login.
        send(PartyActionPacket.Action.CREATE, "Lea");
        send(PartyActionPacket.Action.INVITE, "Vic");
        Host.run("Vic /party accept Lea", "logout Vic", "Lea /party disband");
        send(PartyActionPacket.Action.CREATE, "Lea");
        Host.run("login Vic");
        assertFalse(PartyManager.isInParty(id("Vic")), "the leader's new party is not the one the member left");
        Host.run("Lea /party disband", "logout Vic", "logout Wes"); // off the other tests' invite lists
        // Draining Lea's output keeps it out of the next test's message checks.
        Host.take("Lea");
    }
}
