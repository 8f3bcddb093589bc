/*
 * Carries a player UUID, a selected skin id and a set of unlocked skin ids to the client, where
 * ClientPacketHandler.handleSkinSyncPacket applies them. encode writes the uuid, the skin id, a
 * count and then each id, and decode reads the same fields in that order. DistExecutor runs the
 * handler call only on the client side.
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

public class SkinSyncPacket {
    public final UUID uuid;
    public final String skinId;
    public final Set<String> unlockedSkins;

    public SkinSyncPacket(UUID uuid, String skinId) {
        this(uuid, skinId, new HashSet<>());
    }

    public SkinSyncPacket(UUID uuid, String skinId, Set<String> unlockedSkins) {
        // A null uuid is replaced by a random one so encode never receives null. The random value
        // identifies no particular player.
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
        this.skinId = skinId != null ? skinId : "";
        this.unlockedSkins = unlockedSkins != null ? unlockedSkins : new HashSet<>();
    }

    public static void encode(SkinSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.uuid);
        buf.m_130070_(msg.skinId);
        buf.m_130130_(msg.unlockedSkins.size());
        for (String s : msg.unlockedSkins) {
            buf.m_130070_(s);
        }
    }

    public static SkinSyncPacket decode(FriendlyByteBuf buf) {
        UUID uuid = buf.m_130259_();
        String skinId = buf.m_130277_();
        int count = buf.m_130242_();
        // The HashSet drops repeated ids, so the decoded set can be smaller than count. The order
        // in which encode wrote the ids is unspecified.
        Set<String> unlocked = new HashSet<>();
        for (int i = 0; i < count; i++) unlocked.add(buf.m_130277_());
        return new SkinSyncPacket(uuid, skinId, unlocked);
    }

    public static void handle(SkinSyncPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleSkinSyncPacket(msg)));
        ctx.setPacketHandled(true);
    }
}
