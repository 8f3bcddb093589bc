// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in: player() only; accepts a player name, @s or @p (the source's own player). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {}

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).findSinglePlayer(ctx.getSource());
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String s = reader.readUnquotedString();
            // Here @p always gives the source's own player, unlike Minecraft, where it picks the
            // player nearest the source; any other selector, such as @a, @e or @r, is rejected
            // here.
            if (s.equals("s") || s.equals("p")) return new EntitySelector(null);
            reader.setCursor(start);
            throw CommandSyntaxException.of("argument.entity.selector.unknown", "@" + s);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw CommandSyntaxException.of("argument.entity.invalid");
        return new EntitySelector(name);
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        if (ctx.getSource() instanceof CommandSourceStack src)
            for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_()) builder.suggest(p.m_36316_().getName());
        return builder.buildFuture();
    }
}
