// Stand-in for brigadier's argument type: parses one argument from the start of the given text and
// returns the value with how many characters it took.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

public interface ArgumentType<T> {
    Map.Entry<T, Integer> parse(String text) throws CommandSyntaxException;
}
