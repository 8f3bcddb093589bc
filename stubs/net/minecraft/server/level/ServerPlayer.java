// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A player on the server. Everything sent to it (chat, action bar, tab list, packets) goes to
 * receive(), which keeps it in order and tells receiveListener (the host prints it).
 */
public class ServerPlayer extends Player {
    public final List<Object> received = new ArrayList<>();
    public static BiConsumer<ServerPlayer, Object> receiveListener = (p, o) -> { };
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public final MinecraftServer f_8924_;
    private int permissionLevel;

    /** What the action bar shows (sendSystemMessage/displayClientMessage with the overlay flag). */
    public record ActionBar(Component text) { }

    /** The tab list header and footer (setTabListHeaderFooter). */
    public record TabList(Component header, Component footer) { }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0, profile);
        this.f_8924_ = server;
    }

    public void receive(Object o) {
        received.add(o);
        receiveListener.accept(this, o);
    }

    /** Stand-in: permission level (2 = op). */
    public void setPermissionLevel(int level) { permissionLevel = level; }

    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() { return new CommandSourceStack(this); }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** setGameMode: false if already in it. */
    public boolean m_143403_(GameType t) {
        if (f_8941_.mode == t) return false;
        f_8941_.mode = t;
        return true;
    }

    @Override
    public boolean m_5833_() { return f_8941_.mode == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.mode == GameType.CREATIVE; }

    @Override
    public void m_213846_(Component c) { receive(c); }

    public void m_240418_(Component c, boolean overlay) { receive(overlay ? new ActionBar(c) : c); }

    @Override
    public void m_5661_(Component c, boolean actionBar) { m_240418_(c, actionBar); }

    public void setTabListHeaderFooter(Component header, Component footer) { receive(new TabList(header, footer)); }
}
