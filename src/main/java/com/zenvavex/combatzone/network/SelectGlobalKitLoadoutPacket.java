/*
 * Sends a kit name and a string-to-string loadout map to the server, which passes both to
 * GameManager.selectGlobalKit for the sending player. The map travels as a Gson JSON string. The
 * map constructor serializes it, decode uses the string constructor, and handle parses it back
 * into a Map<String, String>.
 */
package com.zenvavex.combatzone.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvavex.combatzone.game.GameManager;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SelectGlobalKitLoadoutPacket {
    private final String kitName;
    private final String loadoutJson;
    private static final Gson GSON = new Gson();

    public SelectGlobalKitLoadoutPacket(String kitName, Map<String, String> loadout) {
        this.kitName = kitName;
        this.loadoutJson = GSON.toJson(loadout);
    }

    public SelectGlobalKitLoadoutPacket(String kitName, String loadoutJson) {
        this.kitName = kitName;
        this.loadoutJson = loadoutJson;
    }

    public static void encode(SelectGlobalKitLoadoutPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.kitName);
        // The limit 32767 * 100 = 3,276,700 is repeated in decode and must stay equal there, or a
        // long loadout written here could fail to read.
        buf.m_130072_(msg.loadoutJson, 32767 * 100); // Allow large JSON payloads
    }

    public static SelectGlobalKitLoadoutPacket decode(FriendlyByteBuf buf) {
        return new SelectGlobalKitLoadoutPacket(buf.m_130277_(), buf.m_130136_(32767 * 100));
    }

    public static void handle(SelectGlobalKitLoadoutPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                // A packet built from a null map carries the JSON text "null", which Gson parses
                // back to a null map, and selectGlobalKit then receives null.
                Map<String, String> loadout = GSON.fromJson(msg.loadoutJson, type);
                GameManager.selectGlobalKit(player, msg.kitName, loadout);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
