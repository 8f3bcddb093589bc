// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client's own player. What the server tells a real client (permission level, game mode,
 * inventory) is read from its ServerPlayer on the current (integrated) server (same UUID); position, health
 * and the rest are this entity's own, which the host keeps in step.
 */
public class LocalPlayer extends AbstractClientPlayer {
    /** Stand-in: chat lines and action-bar texts (ServerPlayer.ActionBar) shown on the client, in order. */
    public final List<Object> received = new ArrayList<>();
    public static BiConsumer<LocalPlayer, Object> receiveListener = (p, o) -> {};

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    private ServerPlayer serverPlayer() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s == null ? null : s.m_6846_().m_11259_(m_20148_());
    }

    @Override public void m_5661_(Component c, boolean actionBar) {
        Object o = actionBar ? new ServerPlayer.ActionBar(c) : c;
        received.add(o);
        receiveListener.accept(this, o);
    }
    @Override public boolean m_20310_(int level) { ServerPlayer p = serverPlayer(); return p != null && p.m_20310_(level); }
    @Override public boolean m_7500_() { ServerPlayer p = serverPlayer(); return p != null && p.m_7500_(); }
    @Override public boolean m_5833_() { ServerPlayer p = serverPlayer(); return p != null && p.m_5833_(); }
    @Override public Inventory m_150109_() { ServerPlayer p = serverPlayer(); return p != null ? p.m_150109_() : super.m_150109_(); }
}
