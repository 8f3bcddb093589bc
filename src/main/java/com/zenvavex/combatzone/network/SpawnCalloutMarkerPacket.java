/*
 * Describes one callout marker for the client: its kind (ground or overhead), who sent it, the
 * action text, a world position and a lifetime in milliseconds. TriggerVoiceCalloutPacket builds
 * it on the server and sends it to chosen players. On the client, handle forwards it to
 * ClientPacketHandler.handleSpawnCalloutMarkerPacket. The fields are encoded and decoded in one
 * fixed order.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SpawnCalloutMarkerPacket {
    /**
     * These are the two values used for type. TriggerVoiceCalloutPacket uses GROUND for a ping at
     * a point in the world and OVERHEAD for a marker placed above the sender.
     */
    public static final int TYPE_GROUND = 0;
    public static final int TYPE_OVERHEAD = 1;

    public final int type;
    public final UUID senderUuid;
    public final String senderName;
    public final String action;
    public final double x, y, z;
    public final int durationMs;

    public SpawnCalloutMarkerPacket(int type, UUID senderUuid, String senderName, String action, double x, double y, double z, int durationMs) {
        this.type = type;
        // senderUuid is stored as given, while the two strings below fall back to empty.
        this.senderUuid = senderUuid;
        this.senderName = senderName != null ? senderName : "";
        this.action = action != null ? action : "";
        this.x = x;
        this.y = y;
        this.z = z;
        this.durationMs = durationMs;
    }

    public static void encode(SpawnCalloutMarkerPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.type);
        buf.m_130077_(msg.senderUuid);
        buf.m_130070_(msg.senderName);
        buf.m_130070_(msg.action);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.m_130130_(msg.durationMs);
    }

    public static SpawnCalloutMarkerPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads run in the order of the constructor
        // parameters, which matches the write order in encode.
        return new SpawnCalloutMarkerPacket(
            buf.m_130242_(),
            buf.m_130259_(),
            buf.m_130277_(),
            buf.m_130277_(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.m_130242_()
        );
    }

    public static void handle(SpawnCalloutMarkerPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> ClientPacketHandler.handleSpawnCalloutMarkerPacket(msg)));
        ctx.setPacketHandled(true);
    }
}
