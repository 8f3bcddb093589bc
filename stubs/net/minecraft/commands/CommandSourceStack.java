// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player (permission = the player's) or the server console (permission 4). */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;

    /** Stand-in: a player's source (level and server are the player's). */
    public CommandSourceStack(ServerPlayer player) { this.server = player.f_8924_; this.level = player.m_284548_(); this.player = player; }
    /** Stand-in: the server console's source (overworld, permission 4). */
    public CommandSourceStack(MinecraftServer server) { this.server = server; this.level = server.m_129783_(); this.player = null; }

    /** hasPermission */
    public boolean m_6761_(int level) { return player != null ? player.m_20310_(level) : level <= 4; }
    /** getLevel */
    public ServerLevel m_81372_() { return level; }
    /** getServer */
    public MinecraftServer m_81377_() { return server; }
    /** getPlayer (null for the console) */
    public ServerPlayer m_230896_() { return player; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(Component.m_237115_("permissions.requires.player"));
        return player;
    }

    /** sendFailure: the message in red, to the player (receive) or printed for the console */
    public void m_81352_(Component c) { deliver(Component.m_237119_().m_7220_(c).m_130940_(ChatFormatting.RED)); }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> msg, boolean broadcastToOps) { deliver(msg.get()); }

    private void deliver(Component c) {
        if (player != null) player.receive(c);
        else System.out.println(c.getString());
    }
}
