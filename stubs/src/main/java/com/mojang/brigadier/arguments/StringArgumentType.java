// Stand-in for brigadier's string argument: a single word of letters, digits and _ - . +.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public Map.Entry<String, Integer> parse(String text) throws CommandSyntaxException {
        int end = 0;
        // isLetterOrDigit also accepts non-ASCII letters and digits, which brigadier's word()
        // rejects.
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_-.+".indexOf(text.charAt(end)) >= 0)) {
            end++;
        }
        if (end == 0) {
            throw new CommandSyntaxException("Expected a word");
        }
        return Map.entry(text.substring(0, end), end);
    }
}
