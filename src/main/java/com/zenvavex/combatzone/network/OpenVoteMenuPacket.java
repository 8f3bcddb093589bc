/*
 * Carries three vote switches and one flag per power-up from the server to the client, whose
 * handler opens the vote screen with them. The buffer holds no field names, so encode and decode
 * must read and write the fields in the same order. handle queues the work on the network context
 * and runs it only on the client distribution.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the player's current power-up votes to the vote screen. vdSpecificStates keeps the
 * power-up index order used by GameManager and VoteScreen.
 */
public class OpenVoteMenuPacket {
    public final boolean vdPowerups;
    public final boolean vdGoodPowerups;
    public final boolean vdBadPowerups;
    public final boolean[] vdSpecificStates;

    public OpenVoteMenuPacket(boolean vdPowerups, boolean vdGoodPowerups, boolean vdBadPowerups, boolean[] vdSpecificStates) {
        this.vdPowerups = vdPowerups;
        this.vdGoodPowerups = vdGoodPowerups;
        this.vdBadPowerups = vdBadPowerups;
        this.vdSpecificStates = vdSpecificStates;
    }

    /**
     * Example: switches true, false, true with states {true, false} write three booleans, then the
     * length 2, then true and false. An empty array writes only the length 0.
     */
    public static void encode(OpenVoteMenuPacket msg, FriendlyByteBuf buf) {
        // The three switches come first, then the array length and its entries.
        buf.writeBoolean(msg.vdPowerups);
        buf.writeBoolean(msg.vdGoodPowerups);
        buf.writeBoolean(msg.vdBadPowerups);
        buf.m_130130_(msg.vdSpecificStates.length);
        for (boolean state : msg.vdSpecificStates) {
            buf.writeBoolean(state);
        }
    }

    public static OpenVoteMenuPacket decode(FriendlyByteBuf buf) {
        boolean pwr = buf.readBoolean();
        boolean goodPwr = buf.readBoolean();
        boolean badPwr = buf.readBoolean();
        // The array is sized from the length encode wrote, so an array of any length arrives with
        // the same entries in the same index order.
        boolean[] spec = new boolean[buf.m_130242_()];
        for (int i = 0; i < spec.length; i++) {
            spec[i] = buf.readBoolean();
        }
        return new OpenVoteMenuPacket(pwr, goodPwr, badPwr, spec);
    }

    public static void handle(OpenVoteMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenVoteMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
