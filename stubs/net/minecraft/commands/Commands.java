// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class Commands {
    static {
        CommandSyntaxException.messages = Component::m_237110_; // built-in parse errors as translatable keys
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Stand-in: the server's dispatcher, holding the game's /gamerule (operators) for the rules registered so far. */
    public Commands() {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = m_82127_("gamerule").requires(s -> s.m_6761_(2));
        for (GameRules.Key<GameRules.BooleanValue> key : GameRules.booleanKeys())
            gamerule.then(m_82127_(key.toString()).executes(ctx -> rule(ctx.getSource(), key, null))
                    .then(m_82129_("value", BoolArgumentType.bool()).executes(ctx -> rule(ctx.getSource(), key, BoolArgumentType.getBool(ctx, "value")))));
        dispatcher.register(gamerule);
    }

    /** The game's answer to /gamerule: the rule's value, set first when one is given. */
    private static int rule(CommandSourceStack source, GameRules.Key<GameRules.BooleanValue> key, Boolean value) {
        GameRules.BooleanValue rule = source.m_81377_().getGameRules().getRule(key);
        if (value != null) rule.set(value);
        source.m_288197_(() -> Component.m_237110_(value != null ? "commands.gamerule.set" : "commands.gamerule.query", key.toString(), String.valueOf(rule.get())), true);
        return rule.get() ? 1 : 0;
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /**
     * Runs one command line (with or without a leading '/') as the source; returns the command's result.
     * A parse error or a CommandSyntaxException from the command is sent to the source as a failure (result 0);
     * any other exception is printed and reported as command.failed.
     */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(e.getRawMessage() instanceof Component c ? c : Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237110_("command.failed"));
        }
        return 0;
    }
}
