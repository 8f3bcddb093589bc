/*
 * Carries one voice callout to a client: who sent it, where it was triggered, and which voice pack
 * and action to play. On arrival it is passed to ClientPacketHandler.handlePlayVoiceSoundPacket.
 * Fields are written and read in the same order: UUID, name, the three coordinates, pack, action.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PlayVoiceSoundPacket {
    public final UUID senderUuid;
    public final String senderName;
    public final double x, y, z;
    public final String voicePack;
    public final String action;

    public PlayVoiceSoundPacket(UUID senderUuid, String senderName, double x, double y, double z, String voicePack, String action) {
        this.senderUuid = senderUuid;
        // Null strings are replaced here, with "Default" as the pack name, so encode never writes
        // a null and a decoded packet always has a non-null pack.
        this.senderName = senderName != null ? senderName : "";
        this.x = x;
        this.y = y;
        this.z = z;
        this.voicePack = voicePack != null ? voicePack : "Default";
        this.action = action != null ? action : "";
    }

    public static void encode(PlayVoiceSoundPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.senderUuid); // Escribimos UUID
        buf.m_130070_(msg.senderName);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.m_130070_(msg.voicePack);
        buf.m_130070_(msg.action);
    }

    public static PlayVoiceSoundPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_(); // Leemos UUID
        String senderName = buf.m_130277_();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        String voicePack = buf.m_130277_();
        String action = buf.m_130277_();
        return new PlayVoiceSoundPacket(uuid, senderName, x, y, z, voicePack, action);
    }

    public static void handle(PlayVoiceSoundPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // DistExecutor.unsafeRunWhenOn runs the inner lambda only on the client dist, and the
        // extra supplier layer keeps the client handler class from being touched there otherwise;
        // on a dedicated server the call is skipped.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> ClientPacketHandler.handlePlayVoiceSoundPacket(msg)));
        ctx.setPacketHandled(true);
    }
}
