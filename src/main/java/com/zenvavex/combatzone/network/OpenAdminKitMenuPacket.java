/*
 * Ships a mapping from map name to that map's kit names to the client, where
 * ClientPacketHandler.handleOpenAdminKitMenuPacket receives it. The wire form is an int map count,
 * then for each map its name, an int kit count and the kit names.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class OpenAdminKitMenuPacket {
    public final Map<String, List<String>> mapKits;

    public OpenAdminKitMenuPacket(Map<String, List<String>> mapKits) {
        this.mapKits = mapKits;
    }

    public static void encode(OpenAdminKitMenuPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.mapKits.size());
        // The sender map's iteration order decides the wire order. decode rebuilds into a HashMap,
        // so the receiver keeps no map order, while each kit list keeps its order.
        msg.mapKits.forEach((mapName, kits) -> {
            buf.m_130070_(mapName);
            buf.writeInt(kits.size());
            for (String kit : kits) buf.m_130070_(kit);
        });
    }

    public static OpenAdminKitMenuPacket decode(FriendlyByteBuf buf) {
        int mapCount = buf.readInt();
        Map<String, List<String>> mapKits = new HashMap<>();
        for (int i = 0; i < mapCount; i++) {
            String mapName = buf.m_130277_();
            int kitCount = buf.readInt();
            List<String> kits = new ArrayList<>();
            // A map with no kits goes over as its name and a zero count, and decodes to an empty
            // list rather than a missing key.
            for (int j = 0; j < kitCount; j++) kits.add(buf.m_130277_());
            mapKits.put(mapName, kits);
        }
        return new OpenAdminKitMenuPacket(mapKits);
    }

    public static void handle(OpenAdminKitMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenAdminKitMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
