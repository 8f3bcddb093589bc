// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in: a player name, or null for the source itself (@s / @p). */
public class EntitySelector {
    private final String playerName;

    public EntitySelector(String playerName) { this.playerName = playerName; }

    /** findSinglePlayer: by name (any case) among the server's players */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (playerName == null && source.m_230896_() != null) return source.m_230896_();
        if (playerName != null)
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_())
                if (p.m_36316_().getName().equalsIgnoreCase(playerName)) return p;
        throw new CommandSyntaxException(Component.m_237115_("argument.entity.notfound.player"));
    }
}
