// Stand-in for the Minecraft host API (not the real library): a small working brigadier replacement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;

    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        this.command = command; this.requirement = requirement; this.redirect = redirect;
    }

    public abstract String getName();
    /** Parses this node's text at the reader; returns the context with the parsed value added. */
    public abstract CommandContext<S> parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRedirect() { return redirect; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a child of the same name is merged (a given command replaces, grandchildren are merged in). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> child = children.get(node.getName());
        if (child == null) { children.put(node.getName(), node); return; }
        if (node.command != null) child.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) child.addChild(grandchild);
    }

    @Override public int compareTo(CommandNode<S> o) {
        boolean a = this instanceof LiteralCommandNode, b = o instanceof LiteralCommandNode;
        return a == b ? getName().compareTo(o.getName()) : a ? -1 : 1;
    }
}
