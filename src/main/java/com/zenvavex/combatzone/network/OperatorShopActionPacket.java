/*
 * Carries a skin-shop request from a player to the server and dispatches it to SkinManager. The
 * action, skin id and price are written and read in that order. Only ADMIN_SETPRICE uses the
 * price, which is 0 when the two-argument constructor is used. handle runs on the main thread and
 * drops the request if there is no sending player. The three ADMIN actions run only when the
 * sender passes the m_20310_(2) check; otherwise they do nothing.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.OperatorSkin;
import com.zenvavex.combatzone.game.SkinManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet for managing the Operator Skin Shop.
 * Handles purchasing, equipping, unequipping, and admin operations.
 */
public class OperatorShopActionPacket {
    
    public enum Action {
        BUY, EQUIP, UNEQUIP, ADMIN_SETPRICE, ADMIN_DELETE, ADMIN_RELOAD
    }
    
    private final Action action;
    private final String skinId;
    private final int price; // Only used for ADMIN_SETPRICE
    
    public OperatorShopActionPacket(Action action, String skinId) {
        this(action, skinId, 0);
    }
    
    public OperatorShopActionPacket(Action action, String skinId, int price) {
        this.action = action;
        // A null skinId becomes an empty string so encode can always write it. UNEQUIP ignores the
        // id and sends its own empty id to SkinManager.
        this.skinId = skinId != null ? skinId : "";
        this.price = price;
    }
    
    public static void encode(OperatorShopActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130070_(msg.skinId);
        buf.m_130130_(msg.price);
    }
    
    public static OperatorShopActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        String skinId = buf.m_130277_();
        int price = buf.m_130242_();
        return new OperatorShopActionPacket(action, skinId, price);
    }
    
    public static void handle(OperatorShopActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // getSender gives null when no player sent the packet, and the request is then
            // dropped.
            if (player == null) return;
            
            switch (msg.action) {
                case BUY:
                    SkinManager.buySkin(player, msg.skinId);
                    break;
                case EQUIP:
                    SkinManager.equipSkin(player, msg.skinId);
                    break;
                case UNEQUIP:
                    // Equipping an empty id unequips the current skin
                    SkinManager.equipSkin(player, "");
                    break;
                case ADMIN_SETPRICE:
                    if (player.m_20310_(2)) { // Check for op level 2 (Game Master)
                        // An unknown skin id changes nothing and skips the config save, so the
                        // save runs only after a price has actually been set.
                        OperatorSkin skin = SkinManager.getSkin(msg.skinId);
                        if (skin != null) {
                            skin.setPrice(msg.price);
                            SkinManager.saveConfig();
                        }
                    }
                    break;
                case ADMIN_DELETE:
                    if (player.m_20310_(2)) {
                        SkinManager.deleteSkin(msg.skinId);
                    }
                    break;
                case ADMIN_RELOAD:
                    if (player.m_20310_(2)) {
                        SkinManager.scanAndReloadSkins();
                    }
                    break;
            }
        });
        // The packet is marked handled at once. The queued switch runs later, and a denied admin
        // action sends no reply to the player.
        ctx.setPacketHandled(true);
    }
}
