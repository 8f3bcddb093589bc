/*
 * Sends a voice-shop request from a client to the server. A request can buy or equip a voice, or,
 * as an admin action, set a voice's price or rescan and reload the voice configuration. The server
 * dispatches on the Action value to VoicePackManager. Only ADMIN_SETPRICE reads price, and
 * ADMIN_RELOAD ignores voiceId.
 */
package com.zenvavex.combatzone.network;

import com.zenvavex.combatzone.game.VoicePackManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class VoiceShopActionPacket {
    private final Action action;
    private final String voiceId;
    private final int price;

    public enum Action {
        BUY,
        EQUIP,
        ADMIN_SETPRICE,
        ADMIN_RELOAD
    }

    /**
     * This constructor sends price 0, which only ADMIN_SETPRICE would read.
     */
    public VoiceShopActionPacket(Action action, String voiceId) {
        this(action, voiceId, 0);
    }

    public VoiceShopActionPacket(Action action, String voiceId, int price) {
        this.action = action;
        this.voiceId = voiceId != null ? voiceId : "";
        this.price = price;
    }

    public static void encode(VoiceShopActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130070_(msg.voiceId);
        buf.m_130130_(msg.price);
    }

    public static VoiceShopActionPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        String voiceId = buf.m_130277_();
        int price = buf.m_130242_();
        return new VoiceShopActionPacket(action, voiceId, price);
    }

    public static void handle(VoiceShopActionPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            switch (msg.action) {
                case BUY:
                    VoicePackManager.buyVoice(player, msg.voiceId);
                    break;
                case EQUIP:
                    VoicePackManager.equipVoice(player, msg.voiceId);
                    break;
                case ADMIN_SETPRICE:
                    // Both admin actions run only when m_20310_(2) is true for the sender.
                    // Otherwise nothing happens and no message is sent.
                    if (player.m_20310_(2)) {
                        VoicePackManager.VoicePack vp = VoicePackManager.getVoicePack(msg.voiceId);
                        // For an unknown voice id nothing changes and the config is not saved.
                        if (vp != null) {
                            vp.setPrice(msg.price);
                            VoicePackManager.saveConfig();
                        }
                    }
                    break;
                case ADMIN_RELOAD:
                    if (player.m_20310_(2)) {
                        // The folder is scanned before the custom config is loaded, so the loaded
                        // config is applied after the scan.
                        VoicePackManager.scanVoicesFolder();
                        VoicePackManager.loadCustomConfig();
                    }
                    break;
            }
        });
        ctx.setPacketHandled(true);
    }
}
