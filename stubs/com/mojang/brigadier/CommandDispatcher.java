// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** The last node reached, its context, where reading stopped, and the errors of the children tried there. */
    private record Parse<S>(CommandNode<S> node, CommandContext<S> ctx, int cursor, List<CommandSyntaxException> errors) {}

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line (no leading '/') and runs the command it names; any parse error is thrown and nothing runs. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(input, source);
        if (p.cursor < input.length()) {
            if (p.errors.size() == 1) throw p.errors.get(0);
            throw CommandSyntaxException.of(p.node == root ? "command.unknown.command" : "command.unknown.argument");
        }
        Command<S> command = p.node.getCommand();
        if (command == null) throw CommandSyntaxException.of("command.unknown.command");
        return command.run(p.ctx);
    }

    private Parse<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, new LinkedHashMap<>()));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> ctx) {
        int start = reader.getCursor();
        Parse<S> fail = new Parse<>(node, ctx, start, new ArrayList<>());
        if (node != root) {
            if (reader.getString().length() - start < 2) return fail;
            reader.skip();
        } else if (!reader.canRead()) return fail;
        // Here a redirect only changes whose children are tried next, and no modifier or fork is
        // applied. The arguments gathered so far stay in the same context. Brigadier instead
        // parses the target in a new child context, may run the command for several sources, and
        // needs only one more character after a redirecting node, not the two checked above.
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        int childStart = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : relevant(from, reader)) {
            if (!child.canUse(ctx.getSource())) continue;
            reader.setCursor(childStart);
            try {
                CommandContext<S> c = child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.of("command.expected.separator");
                Parse<S> sub = parseNodes(child, reader, c);
                if (sub.cursor == reader.getString().length()) return sub;
                if (best == null) best = sub;
            } catch (CommandSyntaxException e) {
                fail.errors.add(e);
            }
        }
        reader.setCursor(start);
        return best != null ? best : fail;
    }

    /** A literal child named by the next word shadows the argument children; else all argument children are tried in order. */
    private List<CommandNode<S>> relevant(CommandNode<S> from, StringReader reader) {
        String rest = reader.getRemaining();
        int sp = rest.indexOf(' ');
        CommandNode<S> literal = from.getChild(sp < 0 ? rest : rest.substring(0, sp));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        return from.getChildren().stream().filter(c -> c instanceof ArgumentCommandNode).toList();
    }

    /** Stand-in: completions for the last word of a partly typed line (literals, suggests providers, argument types' own). */
    public List<String> complete(String input, S source) {
        int sp = input.lastIndexOf(' ');
        String head = sp < 0 ? "" : input.substring(0, sp), partial = input.substring(sp + 1);
        Parse<S> p = new Parse<>(root, new CommandContext<>(source, new LinkedHashMap<>()), 0, List.of());
        if (sp >= 0) {
            p = parse(head, source);
            if (p.cursor < head.length() || p.node == root) return List.of();
        }
        CommandNode<S> node = p.node.getRedirect() != null ? p.node.getRedirect() : p.node;
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof ArgumentCommandNode<S, ?> a) {
                SuggestionsBuilder b = new SuggestionsBuilder();
                try {
                    out.addAll((a.getCustomSuggestions() != null ? a.getCustomSuggestions().getSuggestions(p.ctx, b) : a.getType().listSuggestions(p.ctx, b)).join().getList());
                } catch (CommandSyntaxException ignored) {
                }
            } else out.add(child.getName());
        }
        out.removeIf(s -> !s.toLowerCase().startsWith(partial.toLowerCase()));
        return out;
    }
}
