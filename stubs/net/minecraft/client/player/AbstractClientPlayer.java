// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** Skin lookups go through the tab list (PlayerInfo); AbstractClientPlayerMixin targets them (applied by the real host only). */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, BlockPos.f_121853_, 0.0F, profile); }

    private PlayerInfo playerInfo() {
        Minecraft mc = Minecraft.m_91087_();
        ClientPacketListener c = mc == null ? null : mc.m_91403_();
        return c == null ? null : c.m_104949_(m_20148_());
    }

    public boolean m_108555_() { return playerInfo() != null; } // isCapeLoaded
    public ResourceLocation m_108560_() { PlayerInfo i = playerInfo(); return i == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : i.m_105337_(); }
    public ResourceLocation m_108561_() { PlayerInfo i = playerInfo(); return i == null ? null : i.m_105338_(); } // getCloakTextureLocation
    public boolean m_108559_() { PlayerInfo i = playerInfo(); return i != null && i.m_105337_() != null; } // isSkinLoaded
    public String m_108564_() { return DefaultPlayerSkin.isSlim(m_20148_()) ? "slim" : "default"; }
}
