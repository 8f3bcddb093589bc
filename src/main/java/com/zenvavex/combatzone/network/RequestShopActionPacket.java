/*
 * Lets a client ask the server to export the global VD shop to a JSON file, or to import one and
 * apply it. The server normalizes the requested name, checks that it resolves inside the folder
 * holding the default vd_shop.json, and only then calls VDShopExporter. After a successful import
 * it sends OpenAdminMenuPacket back so the sender's admin menu shows the new data.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.CombatZoneMod;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class RequestShopActionPacket {
    /**
     * Action codes travel as a plain int; any value other than these two is decoded but causes no
     * work and no reply.
     */
    public static final int ACTION_EXPORT = 0;
    public static final int ACTION_IMPORT = 1;
    
    public final int action;
    public final String fileName;

    public RequestShopActionPacket(int action, String fileName) {
        this.action = action;
        this.fileName = fileName != null ? fileName : "vd_shop.json";
    }

    public static void encode(RequestShopActionPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.action);
        buf.m_130070_(msg.fileName);
    }

    public static RequestShopActionPacket decode(FriendlyByteBuf buf) {
        return new RequestShopActionPacket(buf.readInt(), buf.m_130277_());
    }

    public static void handle(RequestShopActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Nothing runs unless the packet came from a player who passes m_20310_(2); a copy
            // with no sender is ignored.
            if (player != null && player.m_20310_(2)) {
                // Strip spaces, fall back to the default name and append the json extension if missing
                String fName = msg.fileName.trim().isEmpty() ? "vd_shop.json" : msg.fileName.trim();
                // Examples: " shop " becomes "shop.json", a blank name becomes "vd_shop.json", and
                // "a.JSON" becomes "a.JSON.json" because endsWith is case-sensitive.
                if (!fName.endsWith(".json")) fName += ".json";
                boolean inShopFolder = isInShopFolder(fName);
                
                if (msg.action == ACTION_EXPORT) {
                    // The && short-circuits, so a name outside the shop folder reports
                    // export_failed without exportShop ever being called.
                    boolean success = inShopFolder && com.zenvavex.combatzone.game.VDShopExporter.exportShop(
                        fName, 
                        CombatZoneMod.data.globalVDShop, 
                        CombatZoneMod.data.globalShopPrices
                    );
                    if (success) {
                        java.io.File file = com.zenvavex.combatzone.game.VDShopExporter.getFile(fName);
                        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.shop_action.exported", file.getName()));
                    } else {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237115_("combat_zone.shop_action.export_failed"));
                    }
                } else if (msg.action == ACTION_IMPORT) {
                    // A name outside the folder and a load that fails both end in the not_found
                    // message below.
                    boolean success = inShopFolder && com.zenvavex.combatzone.game.VDShopExporter.loadAndApply(fName);
                    if (success) {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.shop_action.imported", fName));
                        
                        // Send updated AdminMenu data back to sync UI instantly
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new OpenAdminMenuPacket(
                            CombatZoneMod.data.globalVDShop, 
                            CombatZoneMod.data.globalShopPrices, 
                            CombatZoneMod.data.globalVDBosses, 
                            CombatZoneMod.data.vdBossWaveInterval
                        ));
                    } else {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237110_("combat_zone.shop_action.not_found", fName));
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Both files are resolved to canonical form, which removes . and .. segments and resolves
     * symbolic links, and the target must lie under the parent directory of the default
     * vd_shop.json. Path.startsWith compares whole name elements, so a sibling directory whose
     * name merely begins with the folder's name does not match. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInShopFolder(String fName) {
        try {
            java.io.File base = com.zenvavex.combatzone.game.VDShopExporter.getFile("vd_shop.json").getCanonicalFile().getParentFile();
            java.io.File target = com.zenvavex.combatzone.game.VDShopExporter.getFile(fName).getCanonicalFile();
            return base != null && target.toPath().startsWith(base.toPath());
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
