/*
 * Sends kit data to the client's kit menu: an ordered list of kit names, a map from kit name to an
 * icon string, and a map from kit name to its item strings. The three sections are written and
 * read back in that order, each prefixed with an int count. handle hands the result to
 * ClientPacketHandler.handleOpenKitMenuPacket on the client main thread. Nothing ties the sections
 * together, so a listed kit may lack an icon or contents entry, and decode does not check this.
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

public class OpenKitMenuPacket {
    public final List<String> kits;
    public final Map<String, String> kitIcons;
    public final Map<String, List<String>> kitContents;

    public OpenKitMenuPacket(List<String> kits, Map<String, String> kitIcons, Map<String, List<String>> kitContents) {
        this.kits = kits;
        this.kitIcons = kitIcons;
        this.kitContents = kitContents;
    }

    public static void encode(OpenKitMenuPacket msg, FriendlyByteBuf buf) {
        // The kits list keeps its order across the wire, while both maps come back as HashMaps
        // with no order.
        buf.writeInt(msg.kits.size());
        for (String kit : msg.kits) buf.m_130070_(kit);

        buf.writeInt(msg.kitIcons.size());
        for (Map.Entry<String, String> entry : msg.kitIcons.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130070_(entry.getValue());
        }

        buf.writeInt(msg.kitContents.size());
        for (Map.Entry<String, List<String>> entry : msg.kitContents.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.writeInt(entry.getValue().size());
            for (String item : entry.getValue()) {
                buf.m_130070_(item);
            }
        }
    }

    public static OpenKitMenuPacket decode(FriendlyByteBuf buf) {
        int kitSize = buf.readInt();
        List<String> kits = new ArrayList<>();
        for (int i = 0; i < kitSize; i++) kits.add(buf.m_130277_());

        int iconSize = buf.readInt();
        Map<String, String> kitIcons = new HashMap<>();
        for (int i = 0; i < iconSize; i++) {
            // The key is read before the value because Java evaluates put's arguments left to
            // right, matching encode's key-then-value writes. A repeated key would leave only the
            // last value.
            kitIcons.put(buf.m_130277_(), buf.m_130277_());
        }

        int contentSize = buf.readInt();
        Map<String, List<String>> kitContents = new HashMap<>();
        for (int i = 0; i < contentSize; i++) {
            String kitName = buf.m_130277_();
            // Each kit's item count comes before its items, so an empty kit is sent as a name and
            // a zero count and decodes to an empty list.
            int itemsSize = buf.readInt();
            List<String> items = new ArrayList<>();
            for (int j = 0; j < itemsSize; j++) {
                items.add(buf.m_130277_());
            }
            kitContents.put(kitName, items);
        }

        return new OpenKitMenuPacket(kits, kitIcons, kitContents);
    }

    public static void handle(OpenKitMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleOpenKitMenuPacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
