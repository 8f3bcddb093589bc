/*
 * Server-side party logic kept in three static maps: playerPartyMap from each party player to
 * their Party, partiesByLeader from the current leader to the Party, and lastKnownPartyLeader
 * remembering each member's leader so handleReconnect can re-add them. Each action method,
 * reachable through handleAction, checks the caller, updates the Party and the maps together, then
 * broadcasts a chat message and calls syncPartyToAllMembers, which sends every online member a
 * fresh OpenPartyMenuPacket. Invites need the target outside any arena and inside a shooting range
 * or lobby zone, the same filter sendPartyMenu uses to list inviteable players. givePartyItem
 * places the party item in inventory slot 0.
 */
package com.zenvavex.combatzone.party;

import com.zenvavex.combatzone.game.GameManager;
import com.zenvavex.combatzone.game.LobbyZoneManager;
import com.zenvavex.combatzone.game.ShootingRangeManager;
import com.zenvavex.combatzone.item.ModItems;
import com.zenvavex.combatzone.network.OpenPartyMenuPacket;
import com.zenvavex.combatzone.network.PacketHandler;
import com.zenvavex.combatzone.network.PartyActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PartyManager {

    // Live map for logged-in players
    private static final Map<UUID, Party> playerPartyMap = new ConcurrentHashMap<>();

    // Parties organized under leader UUID
    private static final Map<UUID, Party> partiesByLeader = new ConcurrentHashMap<>();

    // Last known party leader per player, used to rejoin the party after reconnecting.
    private static final Map<UUID, UUID> lastKnownPartyLeader = new ConcurrentHashMap<>();

    // Returns the party a player currently belongs to
    public static Party getPlayerParty(UUID playerUuid) {
        return playerPartyMap.get(playerUuid);
    }

    // Check if player is in a party
    public static boolean isInParty(UUID playerUuid) {
        return playerPartyMap.containsKey(playerUuid);
    }

    // Check if player is a leader of their party
    public static boolean isLeader(UUID playerUuid) {
        Party p = playerPartyMap.get(playerUuid);
        return p != null && p.isLeader(playerUuid);
    }

    // Create a new party with the player as leader
    public static void createParty(ServerPlayer leader) {
        // Stops a player who already belongs to any party from also becoming leader of a new one.
        if (playerPartyMap.containsKey(leader.m_20148_())) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.already_in_party"));
            return;
        }

        Party party = new Party(UUID.randomUUID(), leader.m_20148_(), leader.m_6302_());
        playerPartyMap.put(leader.m_20148_(), party);
        partiesByLeader.put(leader.m_20148_(), party);
        // The leader maps to their own key; handleReconnect skips such entries, since a
        // disconnecting leader is never removed from the party.
        lastKnownPartyLeader.put(leader.m_20148_(), leader.m_20148_());

        leader.m_213846_(Component.m_237115_("combat_zone.party.msg.created"));
        sendPartyMenu(leader, false);
    }

    // Invite an online player
    public static void invitePlayer(ServerPlayer leader, UUID targetUuid) {
        Party party = playerPartyMap.get(leader.m_20148_());
        // With no party yet, the first invite creates one; the lookup is repeated because
        // createParty stores the new Party only in the maps.
        if (party == null) {
            createParty(leader);
            party = playerPartyMap.get(leader.m_20148_());
        }

        if (!party.isLeader(leader.m_20148_())) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.only_leader_invite"));
            return;
        }

        // A null result means the target cannot be found, so nothing is changed.
        ServerPlayer target = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(targetUuid);
        if (target == null) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.player_not_found"));
            return;
        }

        // Tested before the general playerPartyMap check because members of this party are in that
        // map too, so they get the more specific message.
        if (party.isMember(target.m_20148_())) {
            leader.m_213846_(Component.m_237110_("combat_zone.party.msg.already_in_your_party", target.m_6302_()));
            return;
        }

        if (playerPartyMap.containsKey(target.m_20148_())) {
            leader.m_213846_(Component.m_237110_("combat_zone.party.msg.already_in_other_party", target.m_6302_()));
            return;
        }

        // Check if player is in an Arena match (In-Game)
        if (GameManager.getPlayerArena(target.m_20148_()) != null) {
            leader.m_213846_(Component.m_237110_("combat_zone.party.msg.currently_in_arena", target.m_6302_()));
            return;
        }

        // CHECK LOCATION RANGE LIMITATIONS (Shooting Range OR Lobby Zone)
        boolean inRange = ShootingRangeManager.isInAnyShootingRange(target);
        boolean inLobby = LobbyZoneManager.isInLobbyZone(target.m_20185_(), target.m_20186_(), target.m_20189_());

        // Same location rule as the inviteable list built in sendPartyMenu, so the menu only
        // offers players this check accepts.
        if (!inRange && !inLobby) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.only_lobby_or_range"));
            return;
        }

        // A live invite is not renewed. Example: expiry 1,060,000 and now 1,015,500 gives 44,500 /
        // 1000 = 44 seconds; with 800 ms left the division gives 0 and Math.max reports 1.
        if (party.hasPendingInvite(target.m_20148_())) {
            long remainingSec = Math.max(1L, (party.getInviteExpiration(target.m_20148_()) - System.currentTimeMillis()) / 1000L);
            leader.m_213846_(Component.m_237110_("combat_zone.party.msg.invite_active", remainingSec, target.m_6302_()));
            return;
        }

        party.addInvite(target.m_20148_());
        leader.m_213846_(Component.m_237110_("combat_zone.party.msg.invite_sent", target.m_6302_()));

        // Send clickable accept chat
        MutableComponent inviteMsg = Component.m_237110_("combat_zone.party.msg.invited_you", leader.m_6302_());
        // The accept button runs the party accept command with the leader's m_6302_() value, which
        // acceptInvite compares case-insensitively against getLeaderName.
        MutableComponent acceptBtn = Component.m_237115_("combat_zone.party.msg.accept_btn").m_130938_(style ->
                style.m_131140_(ChatFormatting.GREEN)
                     .m_131136_(true)
                     .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/cz party accept " + leader.m_6302_()))
                     .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237110_("combat_zone.party.msg.accept_hover", leader.m_6302_())))
        );
        inviteMsg.m_7220_(acceptBtn);
        inviteMsg.m_7220_(Component.m_237115_("combat_zone.party.msg.click_to_join"));

        target.m_213846_(inviteMsg);
        sendPartyMenu(leader, false);
    }

    // Accept pending invite
    public static void acceptInvite(ServerPlayer player, String leaderNameOrUuid) {
        // A player already in a party cannot accept another invite until they leave.
        if (playerPartyMap.containsKey(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("combat_zone.party.msg.already_in_party"));
            return;
        }

        Party party = null;
        // Linear scan over leaders, matching either the leader name or the leader UUID's string
        // form, ignoring case; the first match wins and ConcurrentHashMap gives no iteration
        // order, so two leaders with the same name are not told apart.
        for (Party p : partiesByLeader.values()) {
            if (p.getLeaderName().equalsIgnoreCase(leaderNameOrUuid) || p.getLeaderUuid().toString().equalsIgnoreCase(leaderNameOrUuid)) {
                party = p;
                break;
            }
        }

        if (party == null) {
            player.m_213846_(Component.m_237115_("combat_zone.party.msg.party_not_found"));
            return;
        }

        // Also removes the invite here if it has expired.
        if (!party.hasPendingInvite(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("combat_zone.party.msg.no_active_invite"));
            return;
        }

        // addMember deletes the invite, so the same invite cannot be accepted twice.
        party.addMember(player.m_20148_());
        playerPartyMap.put(player.m_20148_(), party);
        // Recorded so handleReconnect can put the player back into this party after a disconnect.
        lastKnownPartyLeader.put(player.m_20148_(), party.getLeaderUuid());

        broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.joined", player.m_6302_()));
        syncPartyToAllMembers(party);
    }

    // Kick a member
    public static void kickMember(ServerPlayer leader, UUID targetUuid) {
        Party party = playerPartyMap.get(leader.m_20148_());
        if (party == null || !party.isLeader(leader.m_20148_())) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.only_leader_kick"));
            return;
        }

        if (leader.m_20148_().equals(targetUuid)) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.cannot_kick_self"));
            return;
        }

        if (!party.isMember(targetUuid)) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.not_in_your_party"));
            return;
        }

        // The target is cleared from all three structures, so handleReconnect will not bring a
        // kicked player back.
        party.removeMember(targetUuid);
        playerPartyMap.remove(targetUuid);
        lastKnownPartyLeader.remove(targetUuid);

        ServerPlayer kicked = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(targetUuid);
        if (kicked != null) {
            kicked.m_213846_(Component.m_237110_("combat_zone.party.msg.you_were_kicked", leader.m_6302_()));
            // The kicked player is no longer in playerPartyMap, so this sends them the no-party
            // menu.
            sendPartyMenu(kicked, false);
        }

        // Broadcast after removal, so the kicked player does not get the member_kicked message.
        broadcastToParty(party, Component.m_237115_("combat_zone.party.msg.member_kicked"));
        syncPartyToAllMembers(party);
    }

    // Promote member to leader
    public static void promoteLeader(ServerPlayer leader, UUID newLeaderUuid) {
        Party party = playerPartyMap.get(leader.m_20148_());
        if (party == null || !party.isLeader(leader.m_20148_())) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.only_leader_promote"));
            return;
        }

        if (leader.m_20148_().equals(newLeaderUuid)) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.already_leader"));
            return;
        }

        if (!party.isMember(newLeaderUuid)) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.not_in_your_party"));
            return;
        }

        ServerPlayer newLeader = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(newLeaderUuid);
        // Falls back to "Unknown" when the lookup finds nobody; that name becomes the leader name
        // that acceptInvite matches against.
        String newLeaderName = newLeader != null ? newLeader.m_6302_() : "Unknown";

        // Moves the party from the old leader's key to the new one, keeping one partiesByLeader
        // entry per party; the old leader stays a member.
        partiesByLeader.remove(leader.m_20148_());
        party.setLeader(newLeaderUuid, newLeaderName);
        partiesByLeader.put(newLeaderUuid, party);

        // Update the remembered leader for all members, including offline ones
        lastKnownPartyLeader.replaceAll((mem, known) -> known.equals(leader.m_20148_()) ? newLeaderUuid : known);
        for (UUID mem : party.getMemberUuids()) {
            lastKnownPartyLeader.put(mem, newLeaderUuid);
        }

        broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.promoted", newLeaderName));
        syncPartyToAllMembers(party);
    }

    // Leave party
    public static void leaveParty(ServerPlayer player) {
        Party party = playerPartyMap.get(player.m_20148_());
        if (party == null) {
            player.m_213846_(Component.m_237115_("combat_zone.party.msg.not_in_party"));
            return;
        }

        if (party.isLeader(player.m_20148_())) {
            // If leader leaves, promote the next member, or disband if alone
            party.removeMember(player.m_20148_());
            playerPartyMap.remove(player.m_20148_());
            partiesByLeader.remove(player.m_20148_());
            lastKnownPartyLeader.remove(player.m_20148_());

            player.m_213846_(Component.m_237115_("combat_zone.party.msg.you_left"));
            sendPartyMenu(player, false);

            // When nobody remains the Party is dropped; offline players whose lastKnownPartyLeader
            // still points at the departed leader find no party in handleReconnect and have that
            // entry removed.
            if (party.size() > 0) {
                UUID nextLeaderUuid = party.getMemberUuids().iterator().next();
                ServerPlayer nextLeader = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(nextLeaderUuid);
                // Falls back to "Member" when the lookup finds nobody.
                String nextName = nextLeader != null ? nextLeader.m_6302_() : "Member";

                party.setLeader(nextLeaderUuid, nextName);
                partiesByLeader.put(nextLeaderUuid, party);
                for (UUID mem : party.getMemberUuids()) lastKnownPartyLeader.put(mem, nextLeaderUuid);

                broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.leader_left_promoted", nextName));
                syncPartyToAllMembers(party);
            } else {
                partiesByLeader.remove(party.getLeaderUuid());
            }
        } else {
            // A non-leader is cleared from all three structures, so reconnecting does not rejoin
            // them.
            party.removeMember(player.m_20148_());
            playerPartyMap.remove(player.m_20148_());
            lastKnownPartyLeader.remove(player.m_20148_());

            player.m_213846_(Component.m_237115_("combat_zone.party.msg.you_left"));
            sendPartyMenu(player, false);

            broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.player_left", player.m_6302_()));
            syncPartyToAllMembers(party);
        }
    }

    // Disband party
    public static void disbandParty(ServerPlayer leader) {
        Party party = playerPartyMap.get(leader.m_20148_());
        if (party == null || !party.isLeader(leader.m_20148_())) {
            leader.m_213846_(Component.m_237115_("combat_zone.party.msg.only_leader_disband"));
            return;
        }

        partiesByLeader.remove(leader.m_20148_());
        // Clears entries on the values view for players who disconnected and left the member set
        // but still point at this leader, which the member loop below would not reach.
        lastKnownPartyLeader.values().removeIf(known -> known.equals(leader.m_20148_()));
        // Iterates a snapshot; each online member gets the disbanded message and a no-party menu,
        // since their playerPartyMap entry is removed just before.
        for (UUID memberUuid : party.getMemberUuids()) {
            playerPartyMap.remove(memberUuid);
            lastKnownPartyLeader.remove(memberUuid);
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(memberUuid);
            if (p != null) {
                p.m_213846_(Component.m_237115_("combat_zone.party.msg.disbanded"));
                sendPartyMenu(p, false);
            }
        }
    }

    // Handle player disconnects
    public static void handleDisconnect(ServerPlayer player) {
        Party party = playerPartyMap.get(player.m_20148_());
        if (party == null) return;

        // A disconnecting leader stays in the member set and in every map, so the party keeps its
        // partiesByLeader key and can still be found by acceptInvite and handleReconnect.
        if (party.isLeader(player.m_20148_())) {
            broadcastToParty(party, Component.m_237115_("combat_zone.party.msg.leader_disconnected"));
        } else {
            // A non-leader leaves the member set and playerPartyMap, but their
            // lastKnownPartyLeader entry is kept for handleReconnect.
            party.removeMember(player.m_20148_());
            playerPartyMap.remove(player.m_20148_());
            broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.player_disconnected", player.m_6302_()));
            syncPartyToAllMembers(party);
        }
    }

    // Handle reconnections
    public static void handleReconnect(ServerPlayer player) {
        UUID leaderUuid = lastKnownPartyLeader.get(player.m_20148_());
        // An entry equal to the player's own key means they were the leader, who was never
        // removed, so there is nothing to rejoin.
        if (leaderUuid != null && !leaderUuid.equals(player.m_20148_())) {
            Party party = partiesByLeader.get(leaderUuid);
            if (party != null) {
                // Party still exists, add the player back
                party.addMember(player.m_20148_());
                playerPartyMap.put(player.m_20148_(), party);
                player.m_213846_(Component.m_237110_("combat_zone.party.msg.you_reconnected", party.getLeaderName()));
                broadcastToParty(party, Component.m_237110_("combat_zone.party.msg.player_reconnected", player.m_6302_()));
                syncPartyToAllMembers(party);
            } else {
                // Party no longer exists
                lastKnownPartyLeader.remove(player.m_20148_());
            }
        }
        // Runs whether or not a party was restored.
        givePartyItem(player);
    }

    // Give the party item to the player in slot 0
    public static void givePartyItem(ServerPlayer player) {
        // Must be not in an arena match
        if (GameManager.getPlayerArena(player.m_20148_()) != null) {
            return;
        }
        // Must not be inside shooting range section
        if (ShootingRangeManager.isPlayerInsideRange(player.m_20148_())) {
            return;
        }

        ItemStack partyStack = new ItemStack(ModItems.PARTY_ITEM.get());
        partyStack.m_41714_(Component.m_237115_("combat_zone.party.item_name").m_130940_(ChatFormatting.GOLD));

        // Check if slot 0 already contains a party item
        ItemStack currentSlot0 = player.m_150109_().m_8020_(0);
        // Only the item type is compared, so any party item already in slot 0 ends the method
        // here.
        if (currentSlot0.m_41720_() == ModItems.PARTY_ITEM.get()) return;

        // Search inventory to remove any residual party item in other slots
        for (int i = 1; i < player.m_150109_().m_6643_(); i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            if (st.m_41720_() == ModItems.PARTY_ITEM.get()) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }

        // When slot 0 holds another stack, the party item is placed first so slot 0 is taken when
        // the old stack is re-added; if m_36054_ returns false, m_36176_ handles the stack
        // instead.
        if (!currentSlot0.m_41619_()) {
            // Move existing slot 0 item to a free slot, or drop it if the inventory is full
            player.m_150109_().m_6836_(0, partyStack);
            if (!player.m_150109_().m_36054_(currentSlot0)) {
                player.m_36176_(currentSlot0, false);
            }
        } else {
            player.m_150109_().m_6836_(0, partyStack);
        }
    }

    // Remove party selector item
    public static void removePartyItem(ServerPlayer player) {
        // Unlike givePartyItem, this scan includes slot 0.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack st = player.m_150109_().m_8020_(i);
            if (st.m_41720_() == ModItems.PARTY_ITEM.get()) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    // Dispatch a party action requested by the player
    public static void handleAction(ServerPlayer player, PartyActionPacket.Action action, UUID targetUuid, String targetName) {
        // INVITE, KICK and PROMOTE do nothing on a null target UUID. ACCEPT passes targetName as
        // is; when it is null, both equalsIgnoreCase calls in acceptInvite return false and the
        // player gets party_not_found.
        switch (action) {
            case CREATE -> createParty(player);
            case INVITE -> {
                if (targetUuid != null) invitePlayer(player, targetUuid);
            }
            case ACCEPT -> acceptInvite(player, targetName);
            case KICK -> {
                if (targetUuid != null) kickMember(player, targetUuid);
            }
            case PROMOTE -> {
                if (targetUuid != null) promoteLeader(player, targetUuid);
            }
            case LEAVE -> leaveParty(player);
            case DISBAND -> disbandParty(player);
        }
    }

    // Broadcast message to party members
    public static void broadcastToParty(Party party, Component message) {
        // Iterates a snapshot of members; anyone the lookup cannot find is skipped.
        for (UUID uid : party.getMemberUuids()) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uid);
            if (p != null) {
                p.m_213846_(message);
            }
        }
    }

    // Refresh GUI list for all party members
    public static void syncPartyToAllMembers(Party party) {
        for (UUID uid : party.getMemberUuids()) {
            ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uid);
            if (p != null) {
                sendPartyMenu(p, false);
            }
        }
    }

    // Open menu for player
    public static void sendPartyMenu(ServerPlayer player) {
        // Passes true for forceOpen; the action methods above all call the two-argument form with
        // false.
        sendPartyMenu(player, true);
    }

    public static void sendPartyMenu(ServerPlayer player, boolean forceOpen) {
        // With no party the packet carries inParty and isLeader false, a null leader UUID, an
        // empty leader name and an empty member list.
        Party party = playerPartyMap.get(player.m_20148_());
        boolean inParty = party != null;
        boolean isLeader = party != null && party.isLeader(player.m_20148_());
        UUID leaderUuid = party != null ? party.getLeaderUuid() : null;
        String leaderName = party != null ? party.getLeaderName() : "";

        List<OpenPartyMenuPacket.PartyMemberInfo> members = new ArrayList<>();
        if (party != null) {
            for (UUID uid : party.getMemberUuids()) {
                ServerPlayer p = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(uid);
                // Members the lookup cannot find are listed under the placeholder name "Member".
                String name = p != null ? p.m_6302_() : "Member";
                members.add(new OpenPartyMenuPacket.PartyMemberInfo(uid, name, party.isLeader(uid)));
            }
        }

        List<OpenPartyMenuPacket.InviteablePlayerInfo> inviteables = new ArrayList<>();
        for (ServerPlayer online : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()) {
            // Skips the requesting player, anyone in an arena and anyone already in any party,
            // mirroring the checks in invitePlayer.
            if (online.m_20148_().equals(player.m_20148_())) continue;
            // Must be free (not in arena match and not in any party) to be invite-able
            if (GameManager.getPlayerArena(online.m_20148_()) != null) continue;
            if (playerPartyMap.containsKey(online.m_20148_())) continue;

            // Must be inside shooting range/lobby zone to match invite requirements
            boolean inRange = ShootingRangeManager.isInAnyShootingRange(online);
            boolean inLobby = LobbyZoneManager.isInLobbyZone(online.m_20185_(), online.m_20186_(), online.m_20189_());

            if (inRange || inLobby) {
                // A player inside both a shooting range and the lobby zone is tagged as SHOOTING
                // RANGE.
                String tag = inRange ? "SHOOTING RANGE" : "LOBBY";
                int cd = 0;
                // cd is the seconds left on this party's live invite, rounded as in invitePlayer,
                // and 0 with no party or no live invite; the check also removes an expired invite.
                if (party != null && party.hasPendingInvite(online.m_20148_())) {
                    cd = (int) Math.max(1L, (party.getInviteExpiration(online.m_20148_()) - System.currentTimeMillis()) / 1000L);
                }
                inviteables.add(new OpenPartyMenuPacket.InviteablePlayerInfo(online.m_20148_(), online.m_6302_(), tag, cd));
            }
        }

        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenPartyMenuPacket(forceOpen, inParty, isLeader, leaderUuid, leaderName, members, inviteables));
    }
}
