// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** A tab-list entry. Mixin PlayerInfoMixin targets getSkinLocation / getCapeLocation (applied by the real host only). */
public class PlayerInfo {
    private final GameProfile profile;
    private int latency;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile m_105312_() { return profile; }
    public int m_105330_() { return latency; }
    /** Stand-in setter for the host. */
    public void setLatency(int latency) { this.latency = latency; }
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118627_(profile.getId()); }
    public ResourceLocation m_105338_() { return null; }
}
