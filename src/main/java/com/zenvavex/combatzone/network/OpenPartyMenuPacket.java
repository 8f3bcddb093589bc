/*
 * Carries a snapshot of a player's party state to the client so it can open the party menu: two
 * flags, whether the player leads, the leader, the member list and the players who could be
 * invited. The buffer has no field tags, so encode and decode must write and read the same fields
 * in the same order, or every later read shifts. handle moves the work onto the main thread and
 * runs the client handler only on the client dist.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenPartyMenuPacket {
    
    public final boolean forceOpen;
    
    public final boolean inParty;
    
    // ── Other important info ─────────────────────────────────────
    public final boolean isLeader;
    public final UUID leaderUuid;
    public final String leaderName;
    public final List<PartyMemberInfo> members;
    
    // ── Inviteable player info ────────────────────────────────────────────────────────────
    
    public final List<InviteablePlayerInfo> inviteables;
    
    /**
     * A null leaderName, members or inviteables is replaced with an empty string or a new empty
     * list, so encode can always write the name and call size() without a null check; leaderUuid
     * is left nullable.
     */
    public OpenPartyMenuPacket(boolean forceOpen, boolean inParty, boolean isLeader, UUID leaderUuid, String leaderName, List<PartyMemberInfo> members, List<InviteablePlayerInfo> inviteables) {
        this.forceOpen = forceOpen;
        this.inParty = inParty;
        
        this.isLeader = isLeader;
        this.leaderUuid = leaderUuid;
        this.leaderName = leaderName != null ? leaderName : "";
        this.members = members != null ? members : new ArrayList<>();
        this.inviteables = inviteables != null ? inviteables : new ArrayList<>();
    }
    
    // ── Encoding ───────────────────────────────────────────────────────────
    
    public static void encode(OpenPartyMenuPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.forceOpen);
        buf.writeBoolean(msg.inParty);
        
        buf.writeBoolean(msg.isLeader);
        // A presence flag comes before the optional leader UUID. decode reads this boolean first
        // and reads a UUID only when it is true, so a packet with no leader spends one boolean and
        // decodes back to null.
        buf.writeBoolean(msg.leaderUuid != null);
        if (msg.leaderUuid != null) {
            buf.m_130077_(msg.leaderUuid);
        }
        buf.m_130070_(msg.leaderName);
        // Each list goes out as an int count followed by that many fixed-shape records. For
        // example, 3 members means decode loops 3 times and reads 3 UUID, name and flag triples.
        buf.writeInt(msg.members.size());
        for (PartyMemberInfo m : msg.members) {
            buf.m_130077_(m.uuid);
            buf.m_130070_(m.name);
            buf.writeBoolean(m.isLeader);
            
        }
        
        buf.writeInt(msg.inviteables.size());
        for (InviteablePlayerInfo inv : msg.inviteables) {
            buf.m_130077_(inv.uuid);
            buf.m_130070_(inv.name);
            buf.m_130070_(inv.locationTag);
            buf.writeInt(inv.cooldownSec);
        }
    }
    
    // ── Decoding ─────────────────────────────────────────────
    
    public static OpenPartyMenuPacket decode(FriendlyByteBuf buf) {
        boolean forceOpen = buf.readBoolean();
        boolean inParty = buf.readBoolean();
        
        boolean isLeader = buf.readBoolean();
        UUID leaderUuid = buf.readBoolean() ? buf.m_130259_() : null;
        String leaderName = buf.m_130277_();
        
        int memCount = buf.readInt();
        List<PartyMemberInfo> members = new ArrayList<>(memCount);
        for (int i = 0; i < memCount; i++) {
            // Java evaluates constructor arguments left to right, so the UUID, name and leader
            // flag are consumed in exactly the order encode wrote them.
            members.add(new PartyMemberInfo(buf.m_130259_(), buf.m_130277_(), buf.readBoolean()));
        }
        
        int invCount = buf.readInt();
        List<InviteablePlayerInfo> inviteables = new ArrayList<>(invCount);
        for (int i = 0; i < invCount; i++) {
            inviteables.add(new InviteablePlayerInfo(buf.m_130259_(), buf.m_130277_(), buf.m_130277_(), buf.readInt()));
        }
        
        return new OpenPartyMenuPacket(forceOpen, inParty, isLeader, leaderUuid, leaderName, members, inviteables);
    }
    
    // ── Handling ─────────────────────────────────────────────────
    
    public static void handle(OpenPartyMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // setPacketHandled runs at once on the network thread, while the queued client call runs
        // later on the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenPartyMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
    
    // ── Additional data classes ────────────────────────────
    
    public static class PartyMemberInfo {
        public final UUID uuid;
        public final String name;
        public final boolean isLeader;
        
        public PartyMemberInfo(UUID uuid, String name, boolean isLeader) {
            this.uuid = uuid;
            this.name = name;
            this.isLeader = isLeader;
        }
    }
    
    /**
     * One row of the invite list. The location tag and cooldown seconds are passed through as
     * given, with no range check here.
     */
    public static class InviteablePlayerInfo {
        public final UUID uuid;
        public final String name;
        public final String locationTag;
        public final int cooldownSec;
        
        public InviteablePlayerInfo(UUID uuid, String name, String locationTag, int cooldownSec) {
            this.uuid = uuid;
            this.name = name;
            this.locationTag = locationTag;
            this.cooldownSec = cooldownSec;
        }
    }
}
