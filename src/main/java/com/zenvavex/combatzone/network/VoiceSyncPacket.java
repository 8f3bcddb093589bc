/*
 * Carries a player's UUID, equipped voice id and unlocked voice ids to the client, where
 * ClientPacketHandler.handleVoiceSyncPacket applies them. encode writes the uuid, the voice id, a
 * count and then each id, and decode reads them in the same order. DistExecutor runs the handler
 * call only on the client side.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class VoiceSyncPacket {
    public final UUID uuid;
    public final String equippedVoice;
    public final Set<String> unlocked;

    public VoiceSyncPacket(UUID uuid, String equippedVoice, Set<String> unlocked) {
        this.uuid = uuid;
        // A null voice becomes "Default", the same fallback TriggerVoiceCalloutPacket uses when no
        // voice is equipped.
        this.equippedVoice = equippedVoice != null ? equippedVoice : "Default";
        this.unlocked = unlocked != null ? unlocked : new HashSet<>();
    }

    public static void encode(VoiceSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.uuid);
        buf.m_130070_(msg.equippedVoice);
        buf.m_130130_(msg.unlocked.size());
        for (String v : msg.unlocked) buf.m_130070_(v);
    }

    public static VoiceSyncPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        String voice = buf.m_130277_();
        int count = buf.m_130242_();
        // The HashSet drops repeated ids, so the decoded set can hold fewer entries than count.
        Set<String> unlocked = new HashSet<>();
        for (int i = 0; i < count; i++) unlocked.add(buf.m_130277_());
        return new VoiceSyncPacket(uuid, voice, unlocked);
    }

    public static void handle(VoiceSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleVoiceSyncPacket(msg)));
        ctx.setPacketHandled(true);
    }
}
