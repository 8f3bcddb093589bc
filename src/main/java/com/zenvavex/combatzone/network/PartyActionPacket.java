/*
 * Carries a party command from a client to the server, where it is handed to
 * PartyManager.handleAction together with the sending player. The action, an optional target UUID
 * and a target name travel in a fixed order that decode reads back.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.party.PartyManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PartyActionPacket {
    public final Action action;
    public final UUID targetUuid;
    public final String targetName;

    public enum Action {
        CREATE,
        INVITE,
        ACCEPT,
        KICK,
        PROMOTE,
        LEAVE,
        DISBAND
    }

    public PartyActionPacket(Action action, UUID targetUuid, String targetName) {
        this.action = action;
        this.targetUuid = targetUuid;
        // A null name becomes "", so encode always has a string to write.
        this.targetName = targetName != null ? targetName : "";
    }

    public static void encode(PartyActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        // A presence flag goes first so decode knows whether a UUID follows; when the flag is
        // false, decode rebuilds a null target.
        buf.writeBoolean(msg.targetUuid != null);
        if (msg.targetUuid != null) buf.m_130077_(msg.targetUuid);
        buf.m_130070_(msg.targetName);
    }

    public static PartyActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        UUID targetUuid = buf.readBoolean() ? buf.m_130259_() : null;
        String targetName = buf.m_130277_();
        return new PartyActionPacket(action, targetUuid, targetName);
    }

    public static void handle(PartyActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender() is null when the packet is handled on a client, so a copy arriving there
            // does nothing.
            if (player != null) {
                PartyManager.handleAction(player, msg.action, msg.targetUuid, msg.targetName);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
