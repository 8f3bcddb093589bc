/*
 * Holds one party's state: a fixed id, the current leader's UUID and name, an insertion-ordered
 * member set seeded with the leader, and a map from invitee UUID to expiry time. Invites last 60
 * seconds from addInvite; hasPendingInvite drops an expired entry when it is checked, and
 * addMember clears the joiner's invite.
 */
package com.zenvavex.combatzone.party;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Party {
    private final UUID partyId;
    private UUID leaderUuid;
    private String leaderName;
    /**
     * Synchronized wrapper over a LinkedHashSet, so join order is kept; leaveParty in PartyManager
     * picks the first remaining member as the next leader.
     */
    private final Set<UUID> memberUuids = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<UUID, Long> pendingInvites = new ConcurrentHashMap<>(); // InviteeUUID -> ExpirationTimeMillis

    public Party(UUID partyId, UUID leaderUuid, String leaderName) {
        this.partyId = partyId;
        this.leaderUuid = leaderUuid;
        this.leaderName = leaderName;
        this.memberUuids.add(leaderUuid);
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeaderUuid() {
        return leaderUuid;
    }

    /**
     * Also adds the new leader to the members; the previous leader is left in the set unless the
     * caller removes it.
     */
    public void setLeader(UUID newLeaderUuid, String newLeaderName) {
        this.leaderUuid = newLeaderUuid;
        this.leaderName = newLeaderName;
        this.memberUuids.add(newLeaderUuid);
    }

    public String getLeaderName() {
        return leaderName;
    }

    public Set<UUID> getMemberUuids() {
        // Iterating a synchronized set needs its lock held, so the copy is made inside the block;
        // callers get an immutable snapshot that later membership changes do not affect.
        synchronized (memberUuids) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(memberUuids));
        }
    }

    public boolean isLeader(UUID uuid) {
        return leaderUuid != null && leaderUuid.equals(uuid);
    }

    public boolean isMember(UUID uuid) {
        return memberUuids.contains(uuid);
    }

    public void addMember(UUID uuid) {
        memberUuids.add(uuid);
        pendingInvites.remove(uuid);
    }

    public void removeMember(UUID uuid) {
        memberUuids.remove(uuid);
    }

    public void addInvite(UUID uuid) {
        // Example: called when the clock reads 1,000,000 ms, it stores 1,060,000; re-adding
        // replaces the expiry.
        pendingInvites.put(uuid, System.currentTimeMillis() + 60000L); // 60 seconds countdown
    }

    public boolean hasPendingInvite(UUID uuid) {
        Long expires = pendingInvites.get(uuid);
        if (expires == null) return false;
        if (System.currentTimeMillis() > expires) {
            // The two-argument remove only deletes the entry if it still holds this expiry, so an
            // invite renewed by addInvite in between survives.
            pendingInvites.remove(uuid, expires);
            return false;
        }
        return true;
    }

    public long getInviteExpiration(UUID uuid) {
        Long expires = pendingInvites.get(uuid);
        // Returns 0 when there is no invite, including after hasPendingInvite has removed an
        // expired one.
        return expires != null ? expires : 0L;
    }

    public void removeInvite(UUID uuid) {
        pendingInvites.remove(uuid);
    }

    public int size() {
        return memberUuids.size();
    }
}
