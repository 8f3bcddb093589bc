/*
 * Tells the server which weapon a player picked at a shooting range: a numeric range id and a
 * weapon string go over the wire, and the handler forwards both with the sender to
 * ShootingRangeManager.giveWeapon.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.ShootingRangeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectShootingRangeWeaponPacket {
    private final int rangeId;
    private final String weaponNbt;

    public SelectShootingRangeWeaponPacket(int rangeId, String weaponNbt) {
        this.rangeId = rangeId;
        this.weaponNbt = weaponNbt;
    }

    /**
     * The int goes first and the string second, and decode reads them in that same order; changing
     * the order on only one side would misread the bytes.
     */
    public static void encode(SelectShootingRangeWeaponPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.rangeId);
        buf.m_130070_(msg.weaponNbt);
    }

    public static SelectShootingRangeWeaponPacket decode(FriendlyByteBuf buf) {
        return new SelectShootingRangeWeaponPacket(buf.readInt(), buf.m_130277_());
    }

    public static void handle(SelectShootingRangeWeaponPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                ShootingRangeManager.giveWeapon(player, msg.rangeId, msg.weaponNbt);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
