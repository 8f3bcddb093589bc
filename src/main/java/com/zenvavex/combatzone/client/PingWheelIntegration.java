/*
 * Sets the channel of the mod with id "pingwheel" through reflection, so this code compiles and
 * runs even without that mod. Outside a match the channel is "global". Inside a match, team modes
 * get one shared channel per arena, mode and team. The free-for-all modes get a channel for each
 * player. The new channel is then saved.
 */
package com.zenvavex.combatzone.client;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public class PingWheelIntegration {

    public static void syncChannel(boolean isIn, String arenaName, String mode, String team) {
        if (ModList.get().isLoaded("pingwheel")) {
            String channel = "global";
            if (isIn) {
                // "old_town_42_" + "TDM" + "_" + "Blue"
                Objects.requireNonNull(team);
                String base = Objects.requireNonNull(arenaName);
                // Ensures exactly one separator. For example, "old_town_42" and "old_town_42_"
                // both become "old_town_42_".
                if (!base.endsWith("_")) {
                    base += "_";
                }
                // Para modos FFA (DM, DEATHMATCH, GUNGAME, ARMS_RACE), geramos um canal privado isolado por jogador
                if ("DM".equals(mode) || "DEATHMATCH".equals(mode) || "GUNGAME".equals(mode) || "ARMS_RACE".equals(mode)) {
                    Minecraft mc = Minecraft.m_91087_();
                    // The suffix is the first 8 characters of the UUID string. If f_91074_ is
                    // null, all such players share the "unknown" channel.
                    String userId = mc.f_91074_ != null ? mc.f_91074_.m_20148_().toString().substring(0, 8) : "unknown";
                    channel = base + mode + "_" + userId;
                } else {
                    channel = base + mode + "_" + team;
                }
            }

            // Any reflective failure, such as a missing class, field or method, is printed and
            // swallowed, so the channel simply stays unchanged.
            try {
                Class<?> clientConfigClass = Class.forName("nx.pingwheel.common.config.ClientConfig");
                Object handler = clientConfigClass.getField("HANDLER").get(null);
                Object config = handler.getClass().getMethod("getConfig").invoke(handler);
                config.getClass().getMethod("setChannel", String.class).invoke(config, channel);
                handler.getClass().getMethod("save").invoke(handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
