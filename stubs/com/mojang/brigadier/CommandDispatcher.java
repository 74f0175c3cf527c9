// Stand-in for Mojang Brigadier's CommandDispatcher, written for this mod's calls and the stand-in console.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        for (StringReader reader = new StringReader(input); reader.canRead(); ) {
            node = step(node, reader, source, arguments);
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, arguments));
    }

    // Parses the complete tokens (a quoted string is one), then suggests for the last, partial one.
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // This takes the raw input and a source, whereas Brigadier's getCompletionSuggestions
        // takes the ParseResults returned by parse.
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else {
                    quoted = c != '"';
                }
            } else if (c == ' ') {
                start = i + 1;
            } else {
                quoted = c == '"' && i == start;
            }
        }
        String partial = input.substring(start);
        Map<String, Object> arguments = new HashMap<>();
        List<String> result = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = root;
            for (StringReader reader = new StringReader(input); reader.getCursor() < start - 1; ) {
                node = step(node, reader, source, arguments);
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                boolean visible = child.canUse(source);
                // Literal names are matched by prefix case-sensitively here, while Brigadier's
                // literal nodes compare both the name and the typed text in lower case.
                if (visible && child instanceof LiteralArgumentBuilder && child.getName().startsWith(partial)) {
                    result.add(child.getName());
                } else if (visible && child.getSuggestionsProvider() != null) {
                    result.addAll(child.getSuggestionsProvider().getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder(partial)).join().getList());
                }
            }
        } catch (CommandSyntaxException e) {
            result.clear();
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }

    // Reads one token into a visible child: literals first, then arguments ending at a space or the end.
    private ArgumentBuilder<S, ?> step(ArgumentBuilder<S, ?> node, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        String error = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        if (node != root) {
            reader.skip();
        }
        if (!reader.canRead() || reader.peek() == ' ') {
            throw new CommandSyntaxException(error);
        }
        int start = reader.getCursor();
        String word = reader.getRemaining().split(" ", 2)[0];
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child instanceof LiteralArgumentBuilder && child.canUse(source) && child.getName().equals(word)) {
                reader.setCursor(start + word.length());
                return child;
            }
        }
        CommandSyntaxException failure = null;
        int tried = 0;
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.canUse(source)) {
                tried++;
                try {
                    Object value = argument.getType().parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        arguments.put(child.getName(), value);
                        return child;
                    }
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
                reader.setCursor(start);
            }
        }
        throw tried == 1 && failure != null ? failure : new CommandSyntaxException(error);
    }
}
