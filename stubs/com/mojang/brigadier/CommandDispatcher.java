// Stand-in for Brigadier's CommandDispatcher: keeps the registered command trees and runs a
// command line through them: words match literals, arguments parse, the last node's command runs.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return command;
    }

    /** The registered command names. */
    public java.util.Set<String> getCommands() { return roots.keySet(); }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped here; Brigadier's own dispatcher does not strip it and leaves
        // that to the caller.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        String first = reader.readUnquotedString();
        ArgumentBuilder<S, ?> node = roots.get(first);
        if (node == null) throw new CommandSyntaxException("Unknown command '" + first + "'");
        Map<String, Object> arguments = new HashMap<>();
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) break;
            // No separator is required between steps, so an argument that stops mid-word leaves
            // the rest as the next word; Brigadier demands a space after each argument.
            node = step(node.getArguments(), reader, arguments);
        }
        Command<S> command = node.getCommand();
        if (command == null) throw new CommandSyntaxException("Incomplete command '" + input + "'");
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The child that takes the next input: a matching literal first, else an argument that parses. */
    private ArgumentBuilder<S, ?> step(List<ArgumentBuilder<S, ?>> children, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) return child;
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> required) {
                reader.setCursor(start);
                try {
                    arguments.put(required.getName(), required.getType().parse(reader));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) throw failure;
        throw new CommandSyntaxException("Incorrect argument '" + word + "'");
    }
}
