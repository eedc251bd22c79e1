// Stand-in for Mojang Brigadier (not served): StringArgumentType, a word, a possibly quoted string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) { this.type = type; }

    /** Letters, digits and _ - . + only. */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    /** A word, or a "quoted string" with \" and \\ escapes. */
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }
    /** Everything left on the line. */
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() { return type; }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE: {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return rest;
            }
            case SINGLE_WORD: return reader.readUnquotedString();
            default: return reader.readString();
        }
    }

    /**
     * Names the string type, unlike Brigadier, which always writes string().
     */
    @Override public String toString() { return "string(" + type + ")"; }
}
