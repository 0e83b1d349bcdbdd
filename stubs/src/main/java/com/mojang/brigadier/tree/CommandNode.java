// Stand-in for Brigadier's CommandNode (not served here): one literal or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import org.jspecify.annotations.Nullable;

/**
 * One class serves literal, argument and root nodes here, while Brigadier has a subclass for each
 * and keeps literal and argument children apart as well.
 */
public class CommandNode<S> {
    private final String name;
    private final @Nullable ArgumentType<?> type;
    private final Predicate<S> requirement;
    private @Nullable Command<S> command;
    private final @Nullable SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A literal node when type is null, else an argument node. */
    public CommandNode(String name, @Nullable ArgumentType<?> type, Predicate<S> requirement,
                       @Nullable Command<S> command, @Nullable SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() {
        return name;
    }

    public @Nullable ArgumentType<?> getType() {
        return type;
    }

    public boolean isLiteral() {
        return type == null;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public @Nullable Command<S> getCommand() {
        return command;
    }

    public @Nullable SuggestionProvider<S> getCustomSuggestions() {
        return suggestions;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** Adds a child; a child with the same name is merged into the existing one (as Brigadier does). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
        if (node.command != null) {
            existing.command = node.command;
        }
    }
}
