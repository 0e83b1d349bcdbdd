// Stand-in for Brigadier's CommandDispatcher (not served here): registers command trees, parses and runs command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the whole line (words separated by single spaces) and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, input, 0, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last word of the input: matching literals and the argument's custom suggestions. */
    public List<String> getCompletionSuggestions(String input, S source) {
        Set<String> out = new LinkedHashSet<>();
        suggest(root, input, 0, source, new LinkedHashMap<>(), out);
        return List.copyOf(out);
    }

    private Command<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        // The first child that parses wins, in registration order, while Brigadier tries only the
        // matching literal when there is one and otherwise keeps the best of all the argument
        // parses.
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                int end = read(child, input, cursor, childArguments);
                if (end < 0) {
                    continue;
                }
                if (end == input.length()) {
                    if (child.getCommand() == null) {
                        throw new CommandSyntaxException("Unknown or incomplete command", input, end);
                    }
                    arguments.putAll(childArguments);
                    return child.getCommand();
                }
                Command<S> command = parse(child, input, end + 1, source, childArguments);
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() > error.getCursor()) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                input, cursor);
    }

    /** Reads one word for the node at cursor; returns where it ends, or -1 when a literal does not match. */
    private int read(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node.isLiteral()) {
            int end = cursor + node.getName().length();
            boolean matches = input.startsWith(node.getName(), cursor)
                    && (end == input.length() || input.charAt(end) == ' ');
            return matches ? end : -1;
        }
        StringReader reader = new StringReader(input, cursor);
        Object value = node.getType().parse(reader);
        int end = reader.getCursor();
        if (end < input.length() && input.charAt(end) != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    input, end);
        }
        arguments.put(node.getName(), value);
        return end;
    }

    private void suggest(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
                         Set<String> out) {
        boolean lastWord = input.indexOf(' ', cursor) < 0;
        String typed = input.substring(cursor).toLowerCase(Locale.ROOT);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (lastWord) {
                SuggestionProvider<S> provider = child.getCustomSuggestions();
                if (child.isLiteral() && child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    out.add(child.getName());
                } else if (provider != null) {
                    try {
                        out.addAll(provider.getSuggestions(new CommandContext<>(source, arguments),
                                new SuggestionsBuilder(input, cursor)).join().texts());
                    } catch (CommandSyntaxException ignored) {
                        // A provider that cannot suggest here adds nothing.
                    }
                }
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                int end = read(child, input, cursor, childArguments);
                if (end >= 0 && end < input.length()) {
                    suggest(child, input, end + 1, source, childArguments, out);
                }
            } catch (CommandSyntaxException ignored) {
                // The word does not fit this child: nothing to suggest below it.
            }
        }
    }
}
