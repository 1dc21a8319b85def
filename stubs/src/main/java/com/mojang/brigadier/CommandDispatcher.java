// Stand-in for brigadier's dispatcher: registers command trees, parses and runs a typed command
// (words split by single spaces) and suggests what may come next in a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Replaces any root with the same literal and returns nothing. Brigadier instead merges the
     * new tree into the existing node and returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(r -> ((LiteralArgumentBuilder<S>) r).getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    /** Walks the tree along the complete words of input; the arguments parsed go into args. */
    private List<ArgumentBuilder<S, ?>> walk(String[] words, int count, Map<String, Object> args) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        for (int i = 0; i < count; i++) {
            node = match(level, words[i], args);
            if (node == null) {
                throw new CommandSyntaxException(i == 0 ? "Unknown command: " + words[0]
                        : "Incorrect argument for command: " + words[i]);
            }
            level = node.getArguments();
        }
        return node == null ? roots : List.of(node);
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> level, String word, Map<String, Object> args) {
        for (ArgumentBuilder<S, ?> child : level) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : level) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    Map.Entry<?, Integer> parsed = argument.getType().parse(word);
                    if (parsed.getValue() == word.length()) {
                        args.put(argument.getName(), parsed.getKey());
                        return child;
                    }
                } catch (CommandSyntaxException ignored) {
                }
            }
        }
        return null;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(words, words.length, args).get(0);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** What may stand in place of the last, partly typed word of input. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        // Takes raw text and returns a plain list, where brigadier takes parse results and returns
        // a future of Suggestions.
        String[] words = input.split(" ", -1);
        String partial = words[words.length - 1];
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> at = walk(words, words.length - 1, args);
        List<ArgumentBuilder<S, ?>> level = words.length == 1 ? roots : at.get(0).getArguments();
        List<String> out = new ArrayList<>();
        CommandContext<S> context = new CommandContext<>(source, args);
        for (ArgumentBuilder<S, ?> child : level) {
            // Matches literals case-sensitively, while brigadier compares the lowercased partial
            // word.
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().startsWith(partial)) {
                out.add(literal.getLiteral());
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                Suggestions suggestions = ((SuggestionProvider<S>) argument.getSuggestionsProvider())
                        .getSuggestions(context, new SuggestionsBuilder(partial)).join();
                out.addAll(suggestions.getList());
            }
        }
        return out;
    }
}
