/*
 * Sends a player's upgrade-shop state to the client: the arena name, the point balance, and seven
 * int counters for upgrade levels and barricades bought. On the wire this is the name followed by
 * eight ints in constructor order, with no count or tags. handle defers to the main thread and
 * opens the client screen only on the client dist.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenUpgradeShopPacket {
    public final String arenaName;
    public final int playerPoints;
    public final int damageLvl;
    public final int healthLvl;
    public final int armorLvl;
    public final int guardLvl;
    public final int barricadesBought;
    public final int glowingLvl;
    public final int discountLvl;
    
    public OpenUpgradeShopPacket(String arenaName, int playerPoints, int damageLvl, int healthLvl, int armorLvl, int guardLvl, int barricadesBought, int glowingLvl, int discountLvl) {
        this.arenaName = arenaName;
        this.playerPoints = playerPoints;
        this.damageLvl = damageLvl;
        this.healthLvl = healthLvl;
        this.armorLvl = armorLvl;
        this.guardLvl = guardLvl;
        this.barricadesBought = barricadesBought;
        this.glowingLvl = glowingLvl;
        this.discountLvl = discountLvl;
    }
    
    public static void encode(OpenUpgradeShopPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.arenaName);
        buf.writeInt(msg.playerPoints);
        buf.writeInt(msg.damageLvl);
        buf.writeInt(msg.healthLvl);
        buf.writeInt(msg.armorLvl);
        buf.writeInt(msg.guardLvl);
        buf.writeInt(msg.barricadesBought);
        buf.writeInt(msg.glowingLvl);
        buf.writeInt(msg.discountLvl);
    }
    
    public static OpenUpgradeShopPacket decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so each read maps to the parameter in the
        // position encode wrote it. If the writes in encode or the parameters here are reordered,
        // values swap without any error; for example, healthLvl would land in damageLvl.
        return new OpenUpgradeShopPacket(buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }
    
    public static void handle(OpenUpgradeShopPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenUpgradeShopPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
